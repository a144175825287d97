/*
 * A background thread starts when the service is created and polls every five seconds while the
 * device charges. Once BatteryStatsUtil reports the alarm condition, it wakes the user; otherwise
 * it refreshes an estimate of the time left to full charge. The estimate is kept as text in a
 * public static field, which is reset to null on creation and in stopService. The loop ends on
 * unplugging, on the alarm, or when onDestroy sets the destroyed flag, and the thread then stops
 * the service.
 */
package com.calvetec.devichand.batterypreferences.battery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.calvetec.devichand.batterypreferences.utils.BatteryStatsUtil;

public class BatteryAlarmService extends Service {

    /**
     * Holds the latest estimate as "xH yM" or "yM", or null when there is none. It is left
     * unchanged whenever the estimate exceeds a day.
     */
    public static String timeRequiredForFullCharge;

    /**
     * Set in onDestroy; the polling thread ends at its next check, so a restarted service polls
     * alone.
     */
    private volatile boolean destroyed;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it. Recreation runs
        // onCreate again, which starts a fresh polling thread.
        return START_STICKY;
    }

    private void processIntent() {
        // Poll the battery in the background until charging stops or the alarm condition is met.
        new Thread() {
            @Override
            public void run() {
                final Context context = BatteryAlarmService.this;
                long millisStart = System.currentTimeMillis();
                // The start time and level anchor the rate, so the estimate uses the average
                // charge rate since the thread began rather than the last five seconds.
                float startingBatteryPercentage = BatteryStatsUtil.getBatteryLevel(context);
                // Polls every five seconds until charging stops, the alarm fires or the service is
                // destroyed, then the service stops itself.
                while (!destroyed && BatteryStatsUtil.isCharging(context)) {
                    boolean isAlarmRingReady = BatteryStatsUtil.isAlarmConditionTrue(context);

                    if (isAlarmRingReady) {
                        BatteryStatsUtil.wakeUser(context);
                        break;
                    }
                    try {
                        Thread.sleep(5000);
                        System.out.println("Slept...");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    long millisEnd = System.currentTimeMillis();
                    float endingBatteryPercentage = BatteryStatsUtil.getBatteryLevel(context);
                    long timeDiffInSeconds = (millisEnd - millisStart) / 1000;

                    float batteryPercentageDiff = endingBatteryPercentage - startingBatteryPercentage;
                    // Remaining percent times the seconds per percent so far. For example, 40%
                    // rising to 45% over 50 s gives 55 × 50 / 5 = 550 s, shown as "9M"; 20% to 22%
                    // over 600 s gives 23400 s, shown as "6H 30M". An unchanged level below 100
                    // divides by zero to infinity, which casts to Long.MAX_VALUE and takes the
                    // first branch. A falling level gives a negative value, and so null.
                    long timeRequiredInFullCharge = (long) ((100 - endingBatteryPercentage) * timeDiffInSeconds / batteryPercentageDiff);
                    if (timeRequiredInFullCharge > 86400) {
                        System.out.println("timeDiffInSeconds time " + timeDiffInSeconds + "time taken is " + timeRequiredInFullCharge / (60 * 60));
                    } else if (timeRequiredInFullCharge > (60 * 60)) {
                        long takenTimeInHour = timeRequiredInFullCharge / (60 * 60);
                        long takenTimeInMin = (timeRequiredInFullCharge % (60 * 60)) / (60);
                        timeRequiredForFullCharge = takenTimeInHour + "H " + takenTimeInMin + "M";
                    } else if (timeRequiredInFullCharge > 0) {
                        long takenTimeInMin = (timeRequiredInFullCharge) / (60);
                        timeRequiredForFullCharge = takenTimeInMin + "M";
                    } else {
                        timeRequiredForFullCharge = null;
                    }
                }
                Thread.currentThread().interrupt();
                BatteryAlarmService.this.stopSelf();
            }
        }.start();

    }

    @Override
    public void onCreate() {
        System.out.println("BatteryAlarmService Created");
        // Cleared so that no estimate from an earlier run survives into this one.
        timeRequiredForFullCharge = null;
        processIntent();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Volatile so the polling thread sees the change at its next loop check, which may come
        // only after its current five-second sleep.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        // This is the Context method that stops a service by intent; here it also clears the
        // static estimate.
        System.out.println("BatteryAlarmService stopped");
        timeRequiredForFullCharge = null;
        return super.stopService(name);
    }
}
