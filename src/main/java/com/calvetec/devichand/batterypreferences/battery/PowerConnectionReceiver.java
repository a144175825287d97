/*
 * Responds to power connect and disconnect broadcasts only when the "alarm" preference is true. On
 * connect it starts BatteryAlarmService; on disconnect it cancels the notification and stops that
 * service.
 */
package com.calvetec.devichand.batterypreferences.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvetec.devichand.batterypreferences.utils.NotificationUtil;

public class PowerConnectionReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so nothing happens until MainActivity has stored the value.
        Boolean alarm = prefs.getBoolean("alarm",false);
        if(!alarm){
            System.out.println("Alarm is not configured so not doing anything "+this.getClass().getName());
            return;
        }

        // The two checks are independent; a null action matches neither, because equalsIgnoreCase
        // returns false for null.
        if(Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(intent.getAction())){
            System.out.println("action power connected");
            Intent service = new Intent(context,BatteryAlarmService.class);
            context.startService(service);
        }
        if(Intent.ACTION_POWER_DISCONNECTED.equalsIgnoreCase(intent.getAction())){
            NotificationUtil.cancelNotification(context);
            //stop service
            Intent service = new Intent(context,BatteryAlarmService.class);
            context.stopService(service);

        }
    }
}
