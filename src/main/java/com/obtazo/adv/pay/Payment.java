/*
 * Defines the store billing backend that PaymentManager drives. Results come back either through
 * the action and prepare listeners passed to each call, or through the InternalPaymentListener set
 * once.
 */
package com.obtazo.adv.pay;

import android.app.Activity;
import android.content.Intent;

/**
 * One store's billing backend behind PaymentManager.
 */
public interface Payment {
    interface PrepareListener {
        void onPrepared(PaymentResult result);
    }

    void setPaymentListener(InternalPaymentListener listener);

    /**
     * Connects and reports the purchases the store already holds.
     */
    void init(Activity activity);

    PaymentServiceAvailability isServiceAvailable(Activity activity);

    /**
     * needConnect says whether to open the store connection as part of preparing.
     */
    void prepare(Activity activity, boolean needConnect, PrepareListener listener);

    void refreshPurchasedInfo(Activity activity, boolean needConnect, PaymentActionListener listener);

    void getSkuDetail(Activity activity, PaymentActionListener listener);

    /**
     * No result is returned; the outcome reaches the InternalPaymentListener.
     */
    void purchaseProduct(Activity activity, SkuDetailData skuDetailData);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void showManageSubscription(Activity activity, int requestCode);
}
