/*
 * Provides the state that payment backends share, plus the init chain: connect, then refresh
 * purchases. That chain ends in notifyPurchasedInfo, while purchases end in notifyPurchaseResult.
 * Both calls go to the single InternalPaymentListener, and both are dropped while no listener is
 * set.
 */
package com.obtazo.adv.pay;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * What every Payment backend shares: the context, whether the store connection is up, the
 * product being bought, and reporting to the listener.
 */
public abstract class AbsPaymentImpl implements Payment {
    protected Context mContext;
    protected boolean mPrepared;
    protected Product mProduct;
    /**
     * Only one listener is kept; setting another replaces it.
     */
    private InternalPaymentListener mListener;

    public AbsPaymentImpl(Context context) {
        mContext = context;
    }

    @Override
    public void setPaymentListener(InternalPaymentListener listener) {
        mListener = listener;
    }

    @Override
    public void init(final Activity activity) {
        // Failure of either step ends the chain silently, with no notification.
        prepare(activity, true, new PrepareListener() {
            @Override
            public void onPrepared(PaymentResult result) {
                if (result != PaymentResult.Successful) {
                    return;
                }
                refreshPurchasedInfo(activity, true, new PaymentActionListener() {
                    @Override
                    public void onPaymentActionResult(PaymentResult paymentResult, Object data) {
                        // data is cast to a List of PurchasedData, then copied into the ArrayList
                        // that notifyPurchasedInfo takes.
                        if (paymentResult == PaymentResult.Successful) {
                            //noinspection unchecked
                            notifyPurchasedInfo(new ArrayList<>((List<PurchasedData>) data));
                        }
                    }
                });
            }
        });
    }

    protected void notifyPurchasedInfo(ArrayList<PurchasedData> purchasedDatas) {
        if (mListener != null) {
            mListener.onPurchasedInfoUpdated(purchasedDatas);
        }
    }

    protected void notifyPurchaseResult(PaymentResult paymentResult) {
        if (mListener != null) {
            // Reports whatever product is stored in mProduct at this moment.
            mListener.onPurchaseProductFinished(paymentResult, mProduct);
        }
    }
}
