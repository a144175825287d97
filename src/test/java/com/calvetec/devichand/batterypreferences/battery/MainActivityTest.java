/*
 * Checks the main settings screen. The launcher intent must lead to it, a first launch must write
 * default values, stored values must be shown, and each control must write back to the default
 * SharedPreferences. The tests use raw key strings rather than the AppUtils constants, so they
 * also fix the stored key names. The last silent-mode test calls AlarmActivityTest.startAlarm,
 * linking the default written here to whether the alarm rings while the phone is silent.
 */
package com.calvetec.devichand.batterypreferences.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calvetec.devichand.batterypreferences.R;
import com.calvetec.devichand.batterypreferences.utils.VibratorPatternUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Selection is checked by colour, not by a checked state: the background must be a
     * ColorDrawable of the given colour resource, and the text must have the given colour.
     */
    private void assertColours(Activity screen, int viewId, int background, int text) {
        TextView view = (TextView) screen.findViewById(viewId);
        assertEquals(screen.getColor(background), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(screen.getColor(text), view.getCurrentTextColor());
    }

    @Test
    public void launcherOpensTheSettingsWithStoredDefaultsAndAScreenView() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // On a first launch the alarm switch is on and Ring is selected, and both defaults are
        // written to preferences, not only shown.
        assertTrue(((Switch) screen.findViewById(R.id.toggleButton12)).isChecked());
        assertColours(screen, R.id.Ring, R.color.buttonSelectedBackground, R.color.buttonSelectedText);
        assertTrue(prefs.getBoolean("alarm", false));
        assertEquals("ring", prefs.getString("alarmType", null));
        // The first Tracker log line must name this screen and be a screenview hit, so the screen
        // name has to be set before the hit is sent.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.startsWith("screen=Image~AlarmMainScreen {hitType=screenview"));
    }

    @Test
    public void storedValuesAreShown() {
        // Lets any media player the screen builds for the stored tone accept its source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        prefs.edit().putBoolean("alarm", false).putString("alarmType", "silent").putString("ringToneName", "Bell")
                .putInt("ringVolPref", 3).putBoolean("ringOnSilent", false).commit();
        Activity screen = launch();

        assertFalse(((Switch) screen.findViewById(R.id.toggleButton12)).isChecked());
        assertColours(screen, R.id.Silent, R.color.buttonSelectedBackground, R.color.buttonSelectedText);
        assertEquals("Bell", ((TextView) screen.findViewById(R.id.alarmTonePicker)).getText().toString());
        assertEquals(3, ((SeekBar) screen.findViewById(R.id.seekBar1)).getProgress());
        assertFalse(((Switch) screen.findViewById(R.id.toggleButton51)).isChecked());
        // The stored false must survive the launch, so the screen must not overwrite it with its
        // own default.
        assertFalse(prefs.getBoolean("ringOnSilent", true));
    }

    @Test
    public void alarmSwitchStartsOrStopsTheServiceOnlyWhileCharging() {
        // While charging at 50 percent, the switch stops the service when turned off and starts it
        // when turned on.
        BatteryAlarmServiceTest.reportBattery(BatteryManager.BATTERY_STATUS_CHARGING, 50);
        Switch alarm = (Switch) launch().findViewById(R.id.toggleButton12);

        alarm.performClick();
        assertFalse(prefs.getBoolean("alarm", true));
        assertEquals(BatteryAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        alarm.performClick();
        assertTrue(prefs.getBoolean("alarm", false));
        assertEquals(BatteryAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Once discharging, turning the alarm off still stores false but must stop no service.
        BatteryAlarmServiceTest.reportBattery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50);
        alarm.performClick();
        assertFalse(prefs.getBoolean("alarm", true));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void vibrateIsStoredSelectedAndSampled() {
        Activity screen = launch();
        screen.findViewById(R.id.Vibrate).performClick();
        ShadowVibrator vibrator = shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE));
        // Checked right after the click: the sample vibration is running with pattern 2 and is
        // cancelled only after two seconds of main-looper time.
        assertFalse(vibrator.isCancelled());

        assertEquals("vibrate", prefs.getString("alarmType", null));
        assertColours(screen, R.id.Vibrate, R.color.buttonSelectedBackground, R.color.buttonSelectedText);
        assertColours(screen, R.id.Ring, R.color.buttonUnSelectedBackground, R.color.buttonUnSelectedText);
        assertColours(screen, R.id.Silent, R.color.buttonUnSelectedBackground, R.color.buttonUnSelectedText);
        assertArrayEquals(VibratorPatternUtil.vibration_patterns[2], vibrator.getPattern());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void pickedToneIsStoredAndShownAndACancelOrAnUnreadableToneChangesNothing() {
        Activity screen = launch();
        TextView tone = (TextView) screen.findViewById(R.id.alarmTonePicker);
        tone.performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        // A cancelled picker result with no data stores no tone.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(prefs.getString("ringtonePref", null));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Uri unreadable = Uri.parse("file:///sdcard/Music/unreadable.ogg");
        // An IOException registered for this source makes the tone unreadable, and a picked tone
        // that cannot be opened must not be stored.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, unreadable), new IOException("unreadable"));
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, unreadable));
        assertNull(prefs.getString("ringtonePref", null));

        Uri picked = Uri.parse("file:///system/media/audio/alarms/Bell.ogg");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs.getString("ringtonePref", null));
        // For this file URI, the stored and the shown name are both "Bell.ogg", the file's name.
        assertEquals("Bell.ogg", prefs.getString("ringToneName", null));
        assertEquals("Bell.ogg", tone.getText().toString());
    }

    @Test
    public void volumeIsStored() {
        ((SeekBar) launch().findViewById(R.id.seekBar1)).setProgress(5);
        assertEquals(5, prefs.getInt("ringVolPref", -1));
    }

    @Test
    public void ringInSilentModeIsStored() {
        // The switch starts on with fresh preferences, so one click turns ring-in-silent off and
        // stores false.
        launch().findViewById(R.id.toggleButton51).performClick();
        assertFalse(prefs.getBoolean("ringOnSilent", true));
    }

    @Test
    public void ringInSilentModeShownOnFreshPreferencesRingsInSilentMode() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A non-zero alarm volume is set and the screen launches before the ringer goes silent, so
        // the ring below depends on the ring-on-silent value that the screen writes on launch.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        launch();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(ShadowMediaPlayer.State.STARTED, AlarmActivityTest.startAlarm().getState());
    }

    @Test
    public void everyScreenSendsThroughTheAppsOneTracker() {
        AnalyticsApplication application = (AnalyticsApplication) app;
        // Two calls return the very same Tracker, because getDefaultTracker creates it only while
        // mTracker is null and then keeps it.
        assertSame(application.getDefaultTracker(), application.getDefaultTracker());
    }
}
