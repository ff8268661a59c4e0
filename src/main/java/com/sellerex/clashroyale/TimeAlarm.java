/*
 * Receives alarm broadcasts and passes the context and intent unchanged to
 * NotificationHelper.processAlarm, which decides whether anything is shown.
 */
package com.sellerex.clashroyale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellerex.titan.NotificationHelper;

public class TimeAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.processAlarm(context, intent);
    }
}
