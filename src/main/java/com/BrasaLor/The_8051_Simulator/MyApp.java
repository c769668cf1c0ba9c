/*
 * Creates one shared object when the application starts; getTracker builds it lazily and
 * setUpTracker then configures it.
 */
package com.BrasaLor.The_8051_Simulator;

import android.content.Context;

import com.google.android.gms.a.i;

public class MyApp extends android.app.Application{
    private i tracker;
    private void setUpTracker() {

        com.google.android.gms.a.e analytics = com.google.android.gms.a.e.a((Context) this);
        analytics.b(1800);


        i mTracker = getTracker();
        mTracker.a(true);
        mTracker.b(true);
    }

    /**
     * Synchronized so that threads calling at the same moment build only one instance; later calls
     * return the cached object.
     */
    public synchronized i getTracker() {
        if (tracker == null) {
            com.google.android.gms.a.e analytics = com.google.android.gms.a.e.a((Context) this);
            analytics.a(this);
            tracker = analytics.a(R.xml.global_tracker);
        }

        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setUpTracker();
    }
}
