/*
 * Stand-in for the ads library's rewarded video ad (shrunk name d.b). Ads are not rebuilt: no video
 * is ever available, so a() is always false and no reward is ever given.
 */
package com.google.android.gms.ads.d;

import android.content.Context;

import com.google.android.gms.ads.c_2;

public class b {
    /** Loads a video for the ad unit: none comes. */
    public void a(String adUnitId, c_2 request) {
    }

    /** Sets the listener. */
    public void a(c listener) {
    }

    /** Whether a video is loaded. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded video. */
    public void b() {
    }

    /** Called from onPause. */
    public void a(Context context) {
    }

    /** Called from onResume. */
    public void b(Context context) {
    }

    /** Called from onDestroy. */
    public void c(Context context) {
    }
}
