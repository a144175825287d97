package com.calvetec.devichand.batterypreferences.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.calvetec.devichand.batterypreferences.battery.AlarmActivity;
import com.calvetec.devichand.batterypreferences.battery.AppUtils;

/**
 * Reads the battery from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryStatsUtil {

    private static Intent getBatteryStatus(Context context) {
        // A null receiver only returns the last sticky broadcast.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * True while plugged in and charging, or full: a full battery must not end the polling loop
     * before the alarm condition is checked.
     */
    public static boolean isCharging(Context context) {
        int status = getBatteryStatus(context).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * The battery level as a percentage, 0 to 100.
     */
    public static float getBatteryLevel(Context context) {
        return getBatteryLevel(getBatteryStatus(context));
    }

    private static float getBatteryLevel(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level * 100 / (float) scale;
    }

    /**
     * True when the alarm is switched on and the battery is full.
     */
    public static boolean isAlarmConditionTrue(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppUtils.ALARM, false)) {
            return false;
        }
        Intent batteryStatus = getBatteryStatus(context);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_FULL || getBatteryLevel(batteryStatus) >= 100;
    }

    /**
     * Opens the alarm screen; called from the service, so it starts a new task.
     */
    public static void wakeUser(Context context) {
        Intent intent = new Intent(context, AlarmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
