/*
 * Stand-in for the analytics library's tracker (shrunk name i). Analytics are not rebuilt.
 */
package com.google.android.gms.a;

public class i {
    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }
}
