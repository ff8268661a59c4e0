package com.sellerex.titan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sellerex.clashroyale.TimeAlarm;

/**
 * The launcher activity. It is the game's start, holds the purchase manager and tells the
 * notification code whether the game is running in the foreground.
 */
public class GameApp extends Activity {
    /**
     * Set in onCreate. onDestroy clears it only while it still points to that activity, so an
     * older activity's destroy leaves a newer one in place.
     */
    private static GameApp instance;

    /** True while the activity is paused, so that scheduled notifications are shown. */
    public boolean inBackground;

    PurchaseManager purchaseManager;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static GameApp getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        purchaseManager = new PlayStorePurchaseManager(this, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are not passed to the purchase manager.
        if (requestCode == 10000004) {
            purchaseManager.onActivityResult(resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        purchaseManager.dispose();
        // A newer GameApp may already have replaced instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Cancels the alarm scheduled for notification id: the broadcast to TimeAlarm with that
     * request code. Does nothing when the game is not running or no such alarm is set.
     */
    public static void cancelNotification(int id) {
        // Reads the field once, so a concurrent onDestroy cannot null it between the check and its
        // use.
        GameApp app = instance;
        if (app != null) {
            Intent intent = new Intent(app, TimeAlarm.class);
            // The match is by request code and intent, not extras, so this bare intent finds the
            // alarm set with extras. FLAG_NO_CREATE gives null instead of creating one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(app, id, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                // Also cancels the PendingIntent, so a later FLAG_NO_CREATE lookup for id gives
                // null.
                pendingIntent.cancel();
            }
        }
    }

    public static void debuggerException(Exception e) {
        Log.e("GameApp", "Exception", e);
    }

    /** Runs r on the main thread after the caller returns. */
    public void postRunnable(Runnable r) {
        handler.post(r);
    }
}
