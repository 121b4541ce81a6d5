/*
 * Billing kind of a Product: a one-time InApp purchase or a Subscription.
 */
package com.obtazo.adv.pay;

public enum ProductType {
    InApp,
    Subscription
}
