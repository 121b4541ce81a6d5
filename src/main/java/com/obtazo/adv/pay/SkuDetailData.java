/*
 * Serializable record of one store product used for display and purchase, with an untyped backend
 * object kept in skuDetails.
 */
package com.obtazo.adv.pay;

import java.io.Serializable;

public class SkuDetailData implements Serializable {
    public Product product;
    public String productName;
    public String productDesc;
    public String currency;
    public String price;
    public String originalPrice;
    public boolean hasBought;
    public Object skuDetails;
}
