package com.calvetec.devichand.batterypreferences.battery;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows AlarmPreferenceFragment as its whole content; the system's app settings open it.
 */
public class AlarmPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AlarmPreferenceFragment())
                    .commit();
        }
    }
}
