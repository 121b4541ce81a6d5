/*
 * Whether a store's billing service can be used, as isServiceAvailable reports it.
 */
package com.obtazo.adv.pay;

public enum PaymentServiceAvailability {
    Available,
    NotAvailable,
    AvailableButInError
}
