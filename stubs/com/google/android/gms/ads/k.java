/*
 * Stand-in for the ads library's video options (k) and its builder (k.a). Ads are not rebuilt.
 */
package com.google.android.gms.ads;

public class k {
    public static class a {
        /**
         * Ignores the flag, which the library's builder records.
         */
        public a a(boolean muted) {
            return this;
        }

        public k a() {
            return new k();
        }
    }
}
