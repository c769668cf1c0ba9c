/*
 * Stand-in for the ads library's ad request (c_2) and its builder (c_2.a). Ads are not rebuilt.
 */
package com.google.android.gms.ads;

public class c_2 {
    public static class a {
        public c_2 a() {
            return new c_2();
        }
    }
}
