/*
 * Stand-in for the ads library's ad listener (shrunk name a_2). Ads are not rebuilt; a() is the
 * call made when a full-screen ad closes, which never happens here.
 */
package com.google.android.gms.ads;

public class a_2 {
    public void a() {
    }
}
