/*
 * Stand-in for the ads library's reward of a rewarded video. Ads are not rebuilt.
 */
package com.google.android.gms.ads.reward;

/**
 * Declares only getAmount; the library's interface also has getType.
 */
public interface RewardItem {
    int getAmount();
}
