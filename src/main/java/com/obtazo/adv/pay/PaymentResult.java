/*
 * Outcome of a payment step; ShopActivity maps each non-success to a message for the user.
 */
package com.obtazo.adv.pay;

public enum PaymentResult {
    Successful,
    Canceled,
    BillingNotSupport,
    NetError,
    NeedHandlerError,
    ServiceNotAvailable,
    Unknown
}
