/*
 * Stand-in for the ads library's banner view, under the shrunk names the project calls. Ads are
 * not rebuilt: it is an empty view that never loads an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, whereas the library's ad views are ViewGroups that hold the ad.
 */
public class NativeExpressAdView extends View {
    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads an ad: none comes. */
    public void a(c_2 request) {
    }

    /** Pauses the view. */
    public void c() {
    }

    /**
     * Ignores the options, which the library applies to the ads it loads.
     */
    public void setVideoOptions(k options) {
    }
}
