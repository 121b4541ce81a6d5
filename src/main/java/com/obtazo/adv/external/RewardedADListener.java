package com.obtazo.adv.external;

/**
 * Told about a rewarded ad; no backend calls it yet.
 */
public interface RewardedADListener {
}
