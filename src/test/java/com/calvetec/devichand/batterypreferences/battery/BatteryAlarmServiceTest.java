/*
 * Runs BatteryAlarmService against a sticky battery broadcast that the test sets and changes while
 * the service polls. startAndAwaitStop starts the service, runs one step during polling, then
 * waits up to ten seconds (100 sleeps of 100 ms) for the service to stop itself. Other tests also
 * use reportBattery to set a charging or discharging state.
 */
package com.calvetec.devichand.batterypreferences.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class BatteryAlarmServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the sticky battery broadcast that the device keeps: status and level in percent.
     */
    static void reportBattery(int status, int level) {
        // The broadcast is sticky, so later registerReceiver(null, ...) calls, as in
        // BatteryStatsUtil, return this intent. A scale of 100 makes the level a direct
        // percentage: 99 reads as 99.0.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static ShadowService startAndAwaitStop(Runnable whilePolling) throws InterruptedException {
        ShadowService service = shadowOf(Robolectric.buildService(BatteryAlarmService.class).create().startCommand(0, 1).get());
        whilePolling.run();
        // Ends as soon as the service has called stopSelf; otherwise it gives up after 100 tries
        // and the assertion below fails.
        for (int i = 0; i < 100 && !service.isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(service.isStoppedBySelf());
        return service;
    }

    @Test
    public void fullBatteryWakesTheUserAndStopsTheService() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppUtils.ALARM, true).commit();
        reportBattery(BatteryManager.BATTERY_STATUS_FULL, 100);
        startAndAwaitStop(() -> { });

        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aDestroyedServiceStopsPolling() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppUtils.ALARM, true).commit();
        reportBattery(BatteryManager.BATTERY_STATUS_CHARGING, 99);
        // The service is destroyed right after it starts, so the full battery reported next, and
        // six seconds of waiting (more than one five-second poll), must not bring up the alarm.
        Robolectric.buildService(BatteryAlarmService.class).create().startCommand(0, 1).destroy();
        reportBattery(BatteryManager.BATTERY_STATUS_FULL, 100);
        Thread.sleep(6000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void estimateFollowsTheLevelGainedBetweenPolls() throws InterruptedException {
        reportBattery(BatteryManager.BATTERY_STATUS_CHARGING, 50);
        startAndAwaitStop(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // One percent over the five-second poll, then unplugged: 49 percent to go takes 245 s.
            reportBattery(BatteryManager.BATTERY_STATUS_DISCHARGING, 51);
        });
        // Going from 50 to 51 in one five-second poll leaves 49 percent, which takes 49 × 5 = 245
        // s; that is 4 whole minutes and 5 seconds, shown as "4M".
        assertEquals("4M", BatteryAlarmService.timeRequiredForFullCharge);
    }
}
