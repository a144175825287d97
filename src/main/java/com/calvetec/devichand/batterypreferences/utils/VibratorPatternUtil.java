package com.calvetec.devichand.batterypreferences.utils;

/**
 * Vibration patterns for Vibrator.vibrate(long[], int): alternating off and on times in
 * milliseconds, each starting with the pause before the first buzz.
 */
public class VibratorPatternUtil {

    public static final long[][] vibration_patterns = {
            {0, 200, 200},
            {0, 500, 500},
            {0, 1000, 1000},
    };
}
