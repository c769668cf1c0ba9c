/*
 * Stand-in for the analytics library's entry point (shrunk name e). Analytics are not rebuilt:
 * nothing is sent.
 */
package com.google.android.gms.a;

import android.app.Application;
import android.content.Context;

public class e {
    public static e a(Context context) {
        // A new object on every call; the library's entry point returns one shared instance.
        return new e();
    }

    public void b(int seconds) {
    }

    public void a(Application application) {
    }

    public i a(int configResId) {
        return new i();
    }
}
