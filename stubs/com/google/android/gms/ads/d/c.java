/*
 * Stand-in for the ads library's rewarded video listener (shrunk name d.c), which MainScreen
 * implements. a(RewardItem) is the reward.
 */
package com.google.android.gms.ads.d;

import com.google.android.gms.ads.reward.RewardItem;

public interface c {
    void a(RewardItem reward);

    void c(int errorCode);

    void l();

    void m();

    void n();

    void o();

    void p();
}
