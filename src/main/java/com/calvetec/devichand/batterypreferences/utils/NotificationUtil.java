/*
 * Posts one auto-cancelling "fully charged" notification and removes it again. Posting and
 * cancelling both go through the system NotificationManager under the same fixed id, so a second
 * post replaces the first rather than adding another, and a cancel removes whichever one is
 * showing.
 */
package com.calvetec.devichand.batterypreferences.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calvetec.devichand.batterypreferences.R;

/**
 * Posts and cancels the one "battery fully charged" notification.
 */
public class NotificationUtil {

    /**
     * Shared by posting and cancelling; if it changed in only one of them, cancelNotification
     * could no longer remove the posted notification.
     */
    private static final int FULL_CHARGE_NOTIFICATION_ID = 1;

    public static void sendFullChargeNotification(Context context) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_lock_idle_charging)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.fullChargeNotification))
                .setAutoCancel(true)
                .build();
        getNotificationManager(context).notify(FULL_CHARGE_NOTIFICATION_ID, notification);
    }

    public static void cancelNotification(Context context) {
        getNotificationManager(context).cancel(FULL_CHARGE_NOTIFICATION_ID);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
