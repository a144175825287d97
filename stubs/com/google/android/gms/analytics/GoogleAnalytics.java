/*
 * Stand-in for Google Analytics for Android, which cannot be had here: it hands out Trackers
 * that write their hits to the log and send nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /**
     * The configuration resource is not read: the stand-in has no settings.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
