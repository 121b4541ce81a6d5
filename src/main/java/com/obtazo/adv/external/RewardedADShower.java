/*
 * Holds the activity and, once it arrives, the rewarded ad. show works only when both are present,
 * and otherwise does nothing without queuing the request. destroy drops both references, so a
 * later show does nothing.
 */
package com.obtazo.adv.external;

import android.app.Activity;

/**
 * Handed back by a rewarded-ad load; holds the ad once it arrives.
 */
public class RewardedADShower {
    private Activity mActivity;
    private RewardedAD mRewardedAD;

    public RewardedADShower(Activity activity) {
        mActivity = activity;
    }

    public void setRewardedAD(RewardedAD rewardedAD) {
        mRewardedAD = rewardedAD;
    }

    public void show(RewardedADListener listener) {
        if (mRewardedAD != null && mActivity != null) {
            mRewardedAD.show(mActivity, listener);
        }
    }

    public void destroy() {
        mRewardedAD = null;
        mActivity = null;
    }
}
