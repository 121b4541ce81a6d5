/*
 * Supplies the Payment implementation as a GooglePaymentImpl bound to the given context.
 */
package com.obtazo.adv.google;

import android.content.Context;

import com.obtazo.adv.pay.Payment;

public class PaymentFactory {
    public static Payment createPayment(Context context){
        return new GooglePaymentImpl(context);
    }
}
