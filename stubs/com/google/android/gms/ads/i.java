/*
 * Stand-in for the ads library's entry point (shrunk name i). Ads are not rebuilt.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class i {
    /** Starts the ads library with the app id. */
    public static void a(Context context, String appId) {
    }

    /** The rewarded video ad. */
    public static com.google.android.gms.ads.d.b a(Context context) {
        // A new object on every call, where the library returns one shared instance.
        return new com.google.android.gms.ads.d.b();
    }
}
