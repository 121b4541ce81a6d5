/*
 * Callback for one payment action; the type of data depends on the action, such as the purchase
 * list AbsPaymentImpl casts it to.
 */
package com.obtazo.adv.pay;

public interface PaymentActionListener {
    void onPaymentActionResult(PaymentResult paymentResult, Object data);
}
