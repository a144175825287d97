/*
 * Drives the alarm screen under Robolectric and checks the tone, volume, vibration and timing it
 * produces. startAlarm records each media player created while the activity is built and set up,
 * and returns the last one. It also keeps the controller and activity in static fields, which
 * later steps touch, finish or destroy. setUp gives every data source empty media info, so a
 * player starts unless an exception is registered for its source.
 */
package com.calvetec.devichand.batterypreferences.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.calvetec.devichand.batterypreferences.utils.VibratorPatternUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private static final String TONE = "file:///system/media/audio/alarms/Bell.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Static so that the static startAlarm, which MainActivityTest also calls, can fill it; it is
     * cleared on each call so that players from an earlier alarm are not counted.
     */
    private static final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private static ActivityController<AlarmActivity> controller;
    private static Activity alarm;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Opens the alarm screen and returns the last media player made for it, or null.
     */
    static ShadowMediaPlayer startAlarm() {
        players.clear();
        // The listener runs once for each MediaPlayer built, so a screen that makes no player
        // leaves the list empty and startAlarm returns null.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // setup() runs create, start and resume, so everything the screen does on showing has
        // happened before the players are read.
        controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        alarm = controller.get();
        return players.isEmpty() ? null : players.get(players.size() - 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void ringPlaysTheStoredToneAtTheStoredVolumeUntilTouched() {
        // The alarm stream starts at 2, so the stored volume 5 can be seen applied while ringing
        // and the 2 seen restored after the touch.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        prefs.edit().putString(AppUtils.ALARM_TYPE, "ring").putString(AppUtils.RINGTONE_URL, TONE).putInt(AppUtils.VOLUME, 5).commit();
        ShadowMediaPlayer player = startAlarm();

        assertEquals(DataSource.toDataSource(app, Uri.parse(TONE)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));

        // A single ACTION_DOWN is expected to end the alarm: the activity finishes, the player is
        // released to END and the earlier volume returns.
        alarm.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(alarm.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void withoutAStoredToneTheDefaultAlarmTonePlays() {
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        ShadowMediaPlayer player = startAlarm();
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void aStoredToneThatCannotBeOpenedStillOpensTheAlarm() {
        Uri deleted = Uri.parse("file:///sdcard/Music/deleted.ogg");
        // An IOException registered for this source makes setDataSource fail, as it would for a
        // tone file that no longer exists; the screen must still open and then close on touch.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, deleted), new IOException("deleted"));
        prefs.edit().putString(AppUtils.RINGTONE_URL, deleted.toString()).commit();
        startAlarm();
        alarm.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void silentRingerWithRingOnSilentOffPlaysNothing() {
        prefs.edit().putBoolean(AppUtils.RING_ON_SILENT, false).commit();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent and ring-on-silent off, no player may be created at all.
        assertNull(startAlarm());
    }

    @Test
    public void vibrateTypeVibratesPatternTwoUntilTheScreenCloses() {
        prefs.edit().putString(AppUtils.ALARM_TYPE, "vibrate").commit();
        startAlarm();
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // Index 2 is {0, 1000, 1000}: no pause, then one second on and one second off.
        assertArrayEquals(VibratorPatternUtil.vibration_patterns[2], vibrator.getPattern());

        alarm.onBackPressed();
        // The vibration is checked as cancelled only after the lifecycle has run through pause,
        // stop and destroy.
        controller.pause().stop().destroy();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void unpluggingFinishesWithoutTheLaterNotification() {
        startAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // A minute of main-looper time would reach the one-minute notification, so its absence
        // shows that unplugging also stops that step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(alarm.isFinishing());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void afterOneMinuteItPostsTheFullChargeNotificationAndFinishes() {
        startAlarm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(alarm.isFinishing());
        assertEquals(1, shadowOf(notifications()).size());
    }
}
