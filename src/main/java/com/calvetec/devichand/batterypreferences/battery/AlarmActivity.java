/*
 * Shows a full-screen alarm over the lock screen and plays the user's chosen alert, read from
 * default shared preferences: either an alarm-stream ringtone at a stored volume, or a repeating
 * vibration. The alert ends on any of these: a touch anywhere, the charger being unplugged, a
 * one-minute timeout that also posts a full-charge notification, or the activity being destroyed.
 * Each of these paths calls cancelAlertsToAppUser. That method reads the alarm type again to
 * decide whether to stop the ringtone and restore the saved volume, or to cancel the vibrator. The
 * handler and receiver set up in onCreate are shared by these paths and torn down in onDestroy.
 */
package com.calvetec.devichand.batterypreferences.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.calvetec.devichand.batterypreferences.R;
import com.calvetec.devichand.batterypreferences.utils.NotificationUtil;
import com.calvetec.devichand.batterypreferences.utils.VibratorPatternUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AlarmActivity extends Activity {
    /**
     * Created in addAutomaticStopHandler; it holds the pending one-minute timeout, which the
     * unplug receiver and onDestroy both clear.
     */
    private Handler handler;
    /**
     * Listens for the charger being unplugged while the alarm shows. It is unregistered either by
     * itself on its first delivery or in onDestroy.
     */
    private BroadcastReceiver powerConnectionReceiver;
    /**
     * Set only when ring mode gets past the silent-mode check; it stays null for vibrate, silent
     * or a skipped ring, which is why cancelAlertsToAppUser checks it.
     */
    private Ringtone ringtone;
    /**
     * Alarm-stream volume from before the alarm set its own, restored when the alert stops; -1
     * while the alarm has not changed it.
     */
    private int streamVolumeBeforeAlarm = -1;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are applied first so the alarm can appear over the keyguard and wake
        // the screen. requestWindowFeature must run before setContentView, or the platform throws.
        setInLockScreen();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.alarm_activity);
        // On unplug the alert stops at once. The receiver unregisters itself and drops the
        // timeout, so the full-charge notification is not posted after the user has already
        // unplugged.
        powerConnectionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                cancelAlertsToAppUser();
                unregisterReceiver(powerConnectionReceiver);
                handler.removeCallbacksAndMessages(null);
                finish();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Receivers registered this way run on the main thread, so their first delivery comes
        // after onCreate returns; by then handler has been assigned.
        registerReceiver(powerConnectionReceiver, filter);

        // May start nothing at all, depending on the stored alarm type and the ringer mode; see
        // alertAndroidAppUser.
        alertAndroidAppUser();

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Image~" + "AlarmActivity");
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AlarmActivity")
                .setAction("Ringing")
                .build());

        addAutomaticStopHandler();
    }

    private void setInLockScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void addAutomaticStopHandler() {
        // Stop the alert automatically after a minute.
        handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                // On timeout the user is told by notification instead. The screen then closes and
                // the alert stops. onDestroy repeats the stop, which only stops what is still
                // playing and restores the same volume.
                NotificationUtil.sendFullChargeNotification(AlarmActivity.this);
                AlarmActivity.this.finish();
                cancelAlertsToAppUser();
            }
        };
        // 1 * 60 * 1000 = 60,000 ms.
        handler.postDelayed(runnable, 1 * 60 * 1000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If touched anywhere on the window then stop all the alerts.
        cancelAlertsToAppUser();
        finish();
        // Returning true marks the touch as consumed.
        return true;
    }

    private void alertAndroidAppUser() {
        Boolean vibrate = false;
        Boolean ring = false;

        // Get the user preference set via settings window.
        String alarmType = PreferenceManager.getDefaultSharedPreferences(this).getString(AppUtils.ALARM_TYPE, AlarmType.RING.getFName());
        // enumFromValue returns null for any stored string it does not know, and SILENT sets
        // neither flag, so in both cases the method ends without any alert.
        AlarmType alarmTypeEnum = AlarmType.enumFromValue(alarmType);

        if (alarmTypeEnum == AlarmType.VIBRATE) {
            vibrate = true;
        } else if (alarmTypeEnum == AlarmType.RING) {
            ring = true;
        }

        if (ring) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Get current ringer mode.
            int ringerMode = am.getRingerMode();
            // Get user preference whether to ring even if Silent or vibrate only mode is
            // turned on.
            Boolean ringOnSilent = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AppUtils.RING_ON_SILENT, false);
            // With ringOnSilent off and the phone in silent or vibrate mode, nothing plays and the
            // volume is untouched. streamVolumeBeforeAlarm then stays -1, so the later cancel
            // leaves the volume alone.
            if (!ringOnSilent && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                return;
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                String ringTonePath = preferences.getString(AppUtils.RINGTONE_URL, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
                Uri uri = Uri.parse(ringTonePath);

                // Use the user set ringtone, or the default alarm sound.
                ringtone = RingtoneManager.getRingtone(this, uri);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                // With no saved volume the default is the current level, so the set below changes
                // nothing. For example, a current level of 3 and a saved level of 7 plays at 7,
                // and cancel puts it back to 3.
                int ringVol = preferences.getInt(AppUtils.VOLUME, streamVolume);
                // Recorded before the volume is changed, so that cancel can restore the user's own
                // level.
                streamVolumeBeforeAlarm = streamVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ringVol, 0);

                // getRingtone can return null for a URI it cannot resolve. The volume has already
                // been changed by then, and cancel still restores it.
                if (ringtone != null) {
                    // Play it on the alarm stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_ALARM)
                                .setFlags(4)
                                .build());
                    } else {
                        ringtone.setStreamType(AudioManager.STREAM_ALARM);
                    }
                    if (!ringtone.isPlaying()) {
                        ringtone.play();
                    }
                }
            }
        } else if (vibrate) {
            // Vibrate with a repeating pattern.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of 0 loops the pattern from its start until vibrator.cancel runs in
            // cancelAlertsToAppUser.
            vibrator.vibrate(VibratorPatternUtil.vibration_patterns[2], 0);
        }
    }

    /**
     * Decides what to stop by reading the alarm type again rather than remembering what was
     * started. It can run more than once per alarm, for example on a touch and then in onDestroy.
     * Each step acts only if a ringtone is playing or a volume was saved.
     */
    private void cancelAlertsToAppUser() {
        Boolean vibrate = false;
        Boolean ring = false;

        // Get the user preference set via settings window.
        String alarmType = PreferenceManager.getDefaultSharedPreferences(this).getString(AppUtils.ALARM_TYPE, AlarmType.RING.getFName());
        AlarmType alarmTypeEnum = AlarmType.enumFromValue(alarmType);

        if (alarmTypeEnum == AlarmType.VIBRATE) {
            vibrate = true;
        } else if (alarmTypeEnum == AlarmType.RING) {
            ring = true;
        }

        if (ring) {
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (streamVolumeBeforeAlarm >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, streamVolumeBeforeAlarm, 0);
            }
        } else if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.cancel();
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(powerConnectionReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver may already have been unregistered.
        }
        // Removes the pending timeout so it cannot run after the activity is destroyed. The alert
        // is stopped here too, so closing the screen with the back button also silences it.
        handler.removeCallbacksAndMessages(null);
        cancelAlertsToAppUser();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
