/*
 * Holds the shared-preference keys that the alarm settings screen writes and the alarm activity
 * reads, plus two further string constants.
 */
package com.calvetec.devichand.batterypreferences.battery;

public class AppUtils {
    public static final String ALARM = "alarm";
    public static final String ALARM_TYPE = "alarmType";
    public static final String RINGTONE_URL = "ringtonePref";
    public static final String RINGTONE_NAME = "ringToneName";
    public static final String VOLUME = "ringVolPref";
    public static final String RING_ON_SILENT = "ringOnSilent";
    public static final String NONE = "None";
}
