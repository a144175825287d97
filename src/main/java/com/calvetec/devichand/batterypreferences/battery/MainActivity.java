/*
 * Settings screen for a charging alarm. addUIStuffs binds an on/off switch, three alarm-type
 * buttons, a ringtone picker, an alarm-volume seekbar and a ring-on-silent switch. Each control
 * loads its value from the default shared preferences, writes it straight back so the default
 * becomes stored, and saves user changes through the changeSharedPreference overloads. The alarm
 * switch also starts or stops BatteryAlarmService, but only while the device is charging. The
 * picker's result returns through onActivityResult. A battery-changed receiver is registered
 * during creation and unregistered in onDestroy.
 */
package com.calvetec.devichand.batterypreferences.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calvetec.devichand.batterypreferences.R;
import com.calvetec.devichand.batterypreferences.utils.BatteryStatsUtil;
import com.calvetec.devichand.batterypreferences.utils.VibratorPatternUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends Activity {


    /**
     * Ringtone URI offered to the picker as the default choice, and as the existing one until a
     * tone is stored. It is set only by the fallback chain in addUIStuffs.
     */
    private Uri uriAlarm;

    /**
     * Request code that ties the intent sent in startRingTonePicker to its case in
     * onActivityResult.
     */
    private static final int RQS_RINGTONEPICKER = 1;

    /**
     * Assigned and registered in addUIStuffs; onDestroy unregisters it, so it must be set by then.
     */
    private BroadcastReceiver batteryChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Must run after setContentView, because every findViewById inside it needs the inflated
        // layout.
        addUIStuffs();
    }


    /**
     * Change the shared preference for the given key, value
     *
     * @param key   - preference key
     * @param value - preference value
     */
    public void changeSharedPreference(String key, Boolean value) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a later read in this process sees the new value; a null value fails when unboxed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Change the shared preference for the given key, value
     *
     * @param key   - preference key
     * @param value - preference value
     */
    public void changeSharedPreference(String key, Integer value) {
        // Used only for the alarm volume; a null Integer would throw NullPointerException when
        // unboxed for putInt.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Change the shared preference for the given key, value
     *
     * @param key   - preference key
     * @param value - preference value
     */
    private void changeSharedPreference(String key, String value) {
        // Holds the alarm type name, ringtone title and ringtone URI string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Highlights the chosen view with the selected colors and resets the other two to unselected.
     * A null alarmType would throw in the switch, so the startup caller falls back to RING.
     */
    private void setButtonForAlarmType(AlarmType alarmType, TextView ringView, TextView vibrateView, TextView silentView) {

        switch (alarmType) {

            case RING:
                //change button colors
                ringView.setBackgroundColor(getResources().getColor(R.color.buttonSelectedBackground));
                ringView.setTextColor(getResources().getColor(R.color.buttonSelectedText));

                vibrateView.setBackgroundColor(getResources().getColor(R.color.buttonUnSelectedBackground));
                vibrateView.setTextColor(getResources().getColor(R.color.buttonUnSelectedText));
                silentView.setBackgroundColor(getResources().getColor(R.color.buttonUnSelectedBackground));
                silentView.setTextColor(getResources().getColor(R.color.buttonUnSelectedText));
                break;
            case VIBRATE:
                //change button colors
                vibrateView.setBackgroundColor(getResources().getColor(R.color.buttonSelectedBackground));
                vibrateView.setTextColor(getResources().getColor(R.color.buttonSelectedText));

                ringView.setBackgroundColor(getResources().getColor(R.color.buttonUnSelectedBackground));
                ringView.setTextColor(getResources().getColor(R.color.buttonUnSelectedText));
                silentView.setBackgroundColor(getResources().getColor(R.color.buttonUnSelectedBackground));
                silentView.setTextColor(getResources().getColor(R.color.buttonUnSelectedText));
                break;
            case SILENT:
                //change button colors
                silentView.setBackgroundColor(getResources().getColor(R.color.buttonSelectedBackground));
                silentView.setTextColor(getResources().getColor(R.color.buttonSelectedText));

                ringView.setBackgroundColor(getResources().getColor(R.color.buttonUnSelectedBackground));
                ringView.setTextColor(getResources().getColor(R.color.buttonUnSelectedText));
                vibrateView.setBackgroundColor(getResources().getColor(R.color.buttonUnSelectedBackground));
                vibrateView.setTextColor(getResources().getColor(R.color.buttonUnSelectedText));
                break;

            default:
                break;

        }

    }

    private void addUIStuffs() {
        //alarm on or off
        Switch setAlarm = (Switch) findViewById(R.id.toggleButton12);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The default is true here. PowerConnectionReceiver reads "alarm" with default false, so
        // writing the value back makes the alarm active there after the first launch.
        boolean prefsBoolean = prefs.getBoolean("alarm", true);
        setAlarm.setChecked(prefsBoolean);
        changeSharedPreference("alarm", prefsBoolean);
        setAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean isOn) {
                if (isOn) {
                    view.setHighlightColor(getResources().getColor(R.color.buttonSelectedBackground));
                } else {
                    view.setHighlightColor(getResources().getColor(R.color.buttonUnSelectedBackground));
                }

                //start battery service if the device is charging
                boolean isCharging = BatteryStatsUtil.isCharging(view.getContext());
                // When not charging, only the preference changes. PowerConnectionReceiver then
                // starts the service on the next power connection if "alarm" is true.
                if (isCharging) {
                    if (isOn) {
                        startService(new Intent(view.getContext(), BatteryAlarmService.class));
                    } else {
                        stopService(new Intent(view.getContext(), BatteryAlarmService.class));
                    }
                }
                changeSharedPreference("alarm", isOn);

            }
        });

        //look of the alarm type indication
        final TextView ringView = (TextView) findViewById(R.id.Ring);
        final TextView vibrateView = (TextView) findViewById(R.id.Vibrate);
        final TextView silentView = (TextView) findViewById(R.id.Silent);

        ringView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeSharedPreference("alarmType", AlarmType.RING.getFName());
                setButtonForAlarmType(AlarmType.RING, ringView, vibrateView, silentView);
            }
        });

        vibrateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSharedPreference("alarmType", AlarmType.VIBRATE.getFName());
                setButtonForAlarmType(AlarmType.VIBRATE, ringView, vibrateView, silentView);
                //vibrate the phone when a user selects vibrate mode
                final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // A repeat index of 0 loops the pattern from its start until cancel is called,
                // which is why the delayed cancel below is needed.
                vibrator.vibrate(VibratorPatternUtil.vibration_patterns[2], 0);
                //cancel the vibration after 2s, without holding up the main thread
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        vibrator.cancel();
                    }
                }, 2000);
            }
        });

        silentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSharedPreference("alarmType", AlarmType.SILENT.getFName());
                setButtonForAlarmType(AlarmType.SILENT, ringView, vibrateView, silentView);
            }
        });

        String alarmType = prefs.getString("alarmType", AlarmType.RING.getFName());
        // An unknown stored string makes enumFromValue return null. The RING button is then
        // highlighted, but the unknown string stays stored.
        changeSharedPreference("alarmType", alarmType);
        //set the button for selected alarm type
        setButtonForAlarmType(AlarmType.enumFromValue(alarmType) == null ? AlarmType.RING : AlarmType.enumFromValue(alarmType), ringView, vibrateView, silentView);

        //ringtone Picker
        //default ringtone
        uriAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Tries alarm, then notification, then ringtone, then all-type defaults; the first URI
        // that opens a Ringtone is kept. If none open, uriAlarm is left at the TYPE_ALL default
        // and ringtone is null.
        Ringtone ringtone = RingtoneManager.getRingtone(this, uriAlarm);
        if (ringtone == null) {
            uriAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(this, uriAlarm);
        }
        if (ringtone == null) {
            uriAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(this, uriAlarm);
        }
        if (ringtone == null) {
            uriAlarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
            ringtone = RingtoneManager.getRingtone(this, uriAlarm);
        }


        // With no playable default, the label keeps its layout text and no tone preferences are
        // written.
        if (ringtone != null) {
            String ringToneName = ringtone.getTitle(this);
            String ringTonePath = uriAlarm.toString();
            // A stored name and path win over the resolved default. The default title and URI are
            // stored only when no tone has been saved yet.
            ringToneName = prefs.getString("ringToneName", ringToneName);
            changeSharedPreference("ringToneName", ringToneName);
            ringTonePath = prefs.getString("ringtonePref", ringTonePath);
            changeSharedPreference("ringtonePref", ringTonePath);
            TextView textView = (TextView) findViewById(R.id.alarmTonePicker);
            textView.setText(ringToneName);

        }
        TextView alarmTonePicker = (TextView) findViewById(R.id.alarmTonePicker);
        alarmTonePicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startRingTonePicker();
            }
        });

        setVolumeListener();

        //ring on Silent
        final Switch silentModeOption = (Switch) findViewById(R.id.toggleButton51);
        //default ring on silent mode is enabled
        boolean ringOnSilent = prefs.getBoolean("ringOnSilent", true);
        silentModeOption.setChecked(ringOnSilent);
        // AlarmActivity reads "ringOnSilent" with default false, so the default shown here is
        // stored, as for "alarm".
        changeSharedPreference("ringOnSilent", ringOnSilent);

        // Reads isChecked() after the click has toggled the switch.
        silentModeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean isOn = silentModeOption.isChecked();
                if (isOn) {
                    silentModeOption.setHighlightColor(getResources().getColor(R.color.buttonSelectedBackground));
                } else {
                    silentModeOption.setHighlightColor(getResources().getColor(R.color.buttonUnSelectedBackground));
                }
                changeSharedPreference("ringOnSilent", isOn);
            }
        });


        // receiver registered for battery changes; it takes no action
        batteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registered once per onCreate; pairs with the unregister in onDestroy.
        registerReceiver(batteryChangedReceiver, intent_filter);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // Throws ClassCastException unless the application class is AnalyticsApplication.
        Tracker mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Image~AlarmMainScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    private void startRingTonePicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Preselects the stored tone, or uriAlarm when none is stored; uriAlarm is already set
        // because addUIStuffs runs before any click.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("ringtonePref", uriAlarm.toString())));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uriAlarm);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "AlarmTones");
        startActivityForResult(intent, RQS_RINGTONEPICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns another result code and changes nothing; on RESULT_OK, data
        // is used without a null check.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RQS_RINGTONEPICKER:
                    System.out.println("On activity result :" + requestCode);
                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The picked URI is null when the user picks silence. The previous tone then
                    // stays stored.
                    if (pickedUri != null) {
                        String ringTonePath = pickedUri.toString();
                        Ringtone ringtone = RingtoneManager.getRingtone(MainActivity.this, pickedUri);
                        // A tone that cannot be opened is not stored.
                        if (ringtone == null) {
                            break;
                        }
                        ringtone.play();
                        ringtone.stop();
                        String ringToneName = ringtone.getTitle(this);
                        // URI and title are saved together, so the label restored at startup
                        // matches the stored tone.
                        changeSharedPreference("ringtonePref", ringTonePath);
                        changeSharedPreference("ringToneName", ringToneName);
                        TextView textView = (TextView) findViewById(R.id.alarmTonePicker);
                        textView.setText(ringToneName);
                    }
                    break;
            }

        }
    }


    private void setVolumeListener() {
        try {
            // Any exception during setup, such as a missing view, is printed and leaves the
            // seekbar partly configured.
            final SeekBar volumeSeekbar = (SeekBar) findViewById(R.id.seekBar1);
            // Get the Audio Service
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Set the Maximum range of the seekBar to the Maximum Volume of the Stream
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Starts at the stored "ringVolPref", else at the current alarm volume; for example,
            // with a stream maximum of 7 and 5 stored, the bar shows 5 of 7.
            volumeSeekbar.setProgress(prefs.getInt("ringVolPref", audioManager.getStreamVolume(AudioManager.STREAM_ALARM)));
            // The listener is attached after setProgress, so the initial position does not fire
            // onProgressChanged or rewrite the preference.
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }


                @Override
                public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                    // Briefly set the alarm volume to the progress, store it, then restore the previous volume
                    int actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    // FLAG_PLAY_SOUND plays a feedback sound at the new level. For example, with
                    // the system at 3 and a drag to 6, the sound plays at 6, 6 is stored, and the
                    // volume returns to 3 silently because the restore uses flags 0.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, AudioManager.FLAG_PLAY_SOUND);
                    changeSharedPreference("ringVolPref", progress);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, actualVolume, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in addUIStuffs.
        unregisterReceiver(batteryChangedReceiver);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
