/*
 * Stand-in for the ads library's full-screen (interstitial) ad, shrunk name h. Ads are not
 * rebuilt: it never has an ad loaded, so a() is always false.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class h {
    public h(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Sets the listener. */
    public void a(a_2 listener) {
    }

    /** Loads an ad: none comes. */
    public void a(c_2 request) {
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad. */
    public void b() {
    }
}
