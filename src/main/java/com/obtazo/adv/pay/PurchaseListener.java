/*
 * Told when a product purchase ends, with its result and product.
 */
package com.obtazo.adv.pay;

public interface PurchaseListener {
    void onProductPurchased(PaymentResult paymentResult, Product product);
}
