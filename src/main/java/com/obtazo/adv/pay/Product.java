package com.obtazo.adv.pay;

/**
 * The products the shop sells: ad removal for good (one purchase) or for a term (subscription).
 */
public enum Product {
    ADRemoveForever("ad_remove_forever", ProductType.InApp, true),
    ADRemoveOneMonth("ad_remove_one_month", ProductType.Subscription, true),
    ADRemoveSixMonth("ad_remove_six_month", ProductType.Subscription, true),
    ADRemoveOneYear("ad_remove_one_year", ProductType.Subscription, true);

    private final String mProductId;
    private final ProductType mProductType;
    private final boolean mActive;

    Product(String productId, ProductType productType, boolean active) {
        mProductId = productId;
        mProductType = productType;
        mActive = active;
    }

    /**
     * Null for an id the app does not sell.
     */
    public static Product fromProductId(String productId) {
        for (Product product : values()) {
            if (product.mProductId.equals(productId)) {
                return product;
            }
        }
        return null;
    }

    public String getProductId() {
        return mProductId;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public boolean isSubscription() {
        return mProductType == ProductType.Subscription;
    }

    public boolean isActive() {
        return mActive;
    }
}
