package com.obtazo.adv.pay;

import java.util.ArrayList;

/**
 * How a Payment backend reports to PaymentManager.
 */
public interface InternalPaymentListener {
    void onPurchasedInfoUpdated(ArrayList<PurchasedData> purchasedDatas);

    void onPurchaseProductFinished(PaymentResult paymentResult, Product product);
}
