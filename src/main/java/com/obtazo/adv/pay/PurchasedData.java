package com.obtazo.adv.pay;

import java.io.Serializable;

/**
 * A purchase the store reports for this user.
 */
public class PurchasedData implements Serializable {
    public long purchaseTime;
    public int purchaseState;
    public String purchaseToken;
    public Product product;
}
