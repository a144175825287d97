/*
 * Opens the settings through the ACTION_APPLICATION_PREFERENCES intent, as the system's app
 * settings would, and works each preference of the fragment it hosts. The battery is first
 * reported as charging at 50 percent, because turning the alarm off is expected to stop the
 * service only while charging.
 */
package com.calvetec.devichand.batterypreferences.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SeekBarPreference;
import android.preference.SwitchPreference;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmPreferenceFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesStoreTheirValuesAndTheAlarmStopsTheServiceWhileCharging() {
        BatteryAlarmServiceTest.reportBattery(BatteryManager.BATTERY_STATUS_CHARGING, 50);
        Intent settings = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        // Resolving the intent checks that the manifest routes app-preference requests to
        // AlarmPreferenceActivity, not merely that the activity can be built.
        assertEquals(AlarmPreferenceActivity.class.getName(), app.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
        Activity host = Robolectric.buildActivity(AlarmPreferenceActivity.class, settings).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) host.getFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences prefs = fragment.getPreferenceManager().getSharedPreferences();

        ((SwitchPreference) fragment.findPreference(AppUtils.ALARM)).performClick(fragment.getPreferenceScreen());
        assertFalse(prefs.getBoolean(AppUtils.ALARM, true));
        assertEquals(BatteryAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        Preference alarmType = fragment.findPreference(AppUtils.ALARM_TYPE);
        // Calls the change listener directly, as a choice in the list would, and expects the
        // listener to store the new value itself.
        alarmType.getOnPreferenceChangeListener().onPreferenceChange(alarmType, "silent");
        assertEquals("silent", prefs.getString(AppUtils.ALARM_TYPE, null));

        // A bare SeekBar with max 7 and progress 4 acts as the dragged control;
        // onStopTrackingTouch reads its progress, so 4 should end up stored.
        SeekBar volume = new SeekBar(host);
        volume.setMax(7);
        volume.setProgress(4);
        ((SeekBarPreference) fragment.findPreference(AppUtils.VOLUME)).onStopTrackingTouch(volume);
        assertEquals(4, prefs.getInt(AppUtils.VOLUME, -1));
    }
}
