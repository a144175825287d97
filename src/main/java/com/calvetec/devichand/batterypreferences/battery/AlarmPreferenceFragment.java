/*
 * Loads the preference screen from XML and attaches change listeners to the alarm switch, alarm
 * type, ringtone, volume and ring-on-silent entries. Each listener writes the new value to the
 * default shared preferences under its AppUtils key, through the changeSharedPreference overload
 * that matches the value's type. Each then returns true so the preference accepts the change. Only
 * the alarm switch also starts or stops BatteryAlarmService, and only while the device is
 * charging; when unplugged it just stores the flag. Opening the screen sends an analytics event.
 */
package com.calvetec.devichand.batterypreferences.battery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.calvetec.devichand.batterypreferences.R;
import com.calvetec.devichand.batterypreferences.utils.BatteryStatsUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AlarmPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null when the XML has no entry with this key, so every key used
        // below must exist in R.xml.preferences.
        Preference alarm = findPreference(AppUtils.ALARM);
        alarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast assumes the alarm preference reports a Boolean; any other type would
                // throw ClassCastException.
                Boolean isOn = (Boolean) newValue;
                if (BatteryStatsUtil.isCharging(getActivity())) {
                    if (isOn) {
                        getActivity().startService(new Intent(getActivity(), BatteryAlarmService.class));
                    } else {
                        getActivity().stopService(new Intent(getActivity(), BatteryAlarmService.class));
                    }
                }
                changeSharedPreference(AppUtils.ALARM, isOn);
                return true;
            }
        });

        Preference alarmType = findPreference(AppUtils.ALARM_TYPE);
        alarmType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String alarmType = String.valueOf(newValue);
                // The stored string must be one of the names AlarmType.enumFromValue knows, or
                // AlarmActivity plays nothing.
                changeSharedPreference(AppUtils.ALARM_TYPE, alarmType);
                return true;
            }
        });

        Preference ringtonePref = findPreference(AppUtils.RINGTONE_URL);
        ringtonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stored as URI text, which AlarmActivity parses back with Uri.parse; it falls
                // back to the default alarm sound only when the key is absent.
                changeSharedPreference(AppUtils.RINGTONE_URL, String.valueOf(newValue));
                return true;
            }
        });

        Preference ringVolPref = findPreference(AppUtils.VOLUME);
        ringVolPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stored as an int alarm-stream volume that AlarmActivity passes to
                // setStreamVolume; the cast requires the preference to report an Integer.
                changeSharedPreference(AppUtils.VOLUME, (Integer) newValue);
                return true;
            }
        });

        Preference ringOnSilent = findPreference(AppUtils.RING_ON_SILENT);
        ringOnSilent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // AlarmActivity reads this to decide whether to ring while the phone is in silent
                // or vibrate mode.
                changeSharedPreference(AppUtils.RING_ON_SILENT, (Boolean) newValue);
                return true;
            }
        });

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Image~" + "AlarmPreferenceFragment");
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AlarmPreference")
                .setAction("Loading")
                .build());
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * readers in the same process see the value immediately.
     */
    public void changeSharedPreference(String key, Boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void changeSharedPreference(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void changeSharedPreference(String key, Integer value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
