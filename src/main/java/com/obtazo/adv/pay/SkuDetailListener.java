/*
 * Receives the store details of products; ShopActivity copes with a null list.
 */
package com.obtazo.adv.pay;

import java.util.List;

public interface SkuDetailListener {
    void onSkuDetailUpdated(PaymentResult paymentResult, List<SkuDetailData> skuDetailDataList);
}
