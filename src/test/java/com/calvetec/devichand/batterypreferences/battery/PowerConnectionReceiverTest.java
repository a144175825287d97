/*
 * Sends power-connected and power-disconnected broadcasts to the app and checks how its receiver
 * answers. Plugging in must start BatteryAlarmService only when the alarm preference is on.
 * Unplugging must cancel the full-charge notification and stop the service.
 */
package com.calvetec.devichand.batterypreferences.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calvetec.devichand.batterypreferences.utils.NotificationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerConnectionReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper runs the receivers still queued for the broadcast, so their
        // results are in place before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluggingInStartsTheServiceOnlyWithTheAlarmOn() {
        prefs.edit().putBoolean(AppUtils.ALARM, true).commit();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(BatteryAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean(AppUtils.ALARM, false).commit();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        // With the alarm off, a second plug-in starts nothing; getNextStartedService already took
        // the first start, so null here means no new start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unpluggingCancelsTheNotificationAndStopsTheService() {
        prefs.edit().putBoolean(AppUtils.ALARM, true).commit();
        // Posted first, so that a count of 0 afterwards shows the unplug removed it.
        NotificationUtil.sendFullChargeNotification(app);
        broadcast(Intent.ACTION_POWER_DISCONNECTED);

        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(BatteryAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
