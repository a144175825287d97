/*
 * Starts whichever activity the package's launcher intent names, under Robolectric, and prints the
 * settings it shows: title and class, alarm switch, selected alarm type, tone name, volume and
 * ring-in-silent. Nothing is asserted, so the run fails only if launching or reading a view
 * throws.
 */
package com.calvetec.devichand.batterypreferences.battery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calvetec.devichand.batterypreferences.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric as a device's launcher would and prints what the settings
 * screen shows. Run only when named: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's media player opens any tone, as a device's does its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent's component, so this follows the manifest rather
        // than naming MainActivity.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        int selected = screen.getResources().getColor(R.color.buttonSelectedBackground);
        // Stays empty if no button has the selected background; if several had it, the last one in
        // the order Ring, Vibrate, Silent would win.
        String alarmType = "";
        for (int id : new int[]{R.id.Ring, R.id.Vibrate, R.id.Silent}) {
            TextView view = (TextView) screen.findViewById(id);
            // The type is found by background colour, the same way the screen marks its choice,
            // and the printed label is the button's own text.
            if (((ColorDrawable) view.getBackground()).getColor() == selected) {
                alarmType = view.getText().toString();
            }
        }
        SeekBar volume = (SeekBar) screen.findViewById(R.id.seekBar1);
        System.out.println(screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        System.out.println("Alarm: " + onOff(screen, R.id.toggleButton12));
        System.out.println("Alarm type: " + alarmType);
        System.out.println("Alarm tone: " + ((TextView) screen.findViewById(R.id.alarmTonePicker)).getText());
        // Prints the progress against the bar's max, as in "Volume: 4 of 7" for progress 4 on a
        // bar whose max is 7.
        System.out.println("Volume: " + volume.getProgress() + " of " + volume.getMax());
        System.out.println("Ring in silent mode: " + onOff(screen, R.id.toggleButton51));
    }

    private static String onOff(Activity screen, int switchId) {
        return ((Switch) screen.findViewById(switchId)).isChecked() ? "on" : "off";
    }
}
