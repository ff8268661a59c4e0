package com.sellerex.titan;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Shows a scheduled notification off the main thread, since its large icon may be downloaded.
 */
public class BackgroundCheckTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final Intent data;
    private final Class<?> resultActivity;

    public BackgroundCheckTask(Context context, Intent data, Class<?> resultActivity) {
        this.context = context;
        this.data = data;
        this.resultActivity = resultActivity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the task's worker thread, so a slow icon download never blocks the main thread.
        // Nothing is passed back.
        NotificationHelper.showNotificationFromIntent(context, data, resultActivity);
        return null;
    }
}
