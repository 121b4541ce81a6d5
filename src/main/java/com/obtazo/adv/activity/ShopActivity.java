/*
 * Shows the ad-removal shop. onCreate builds one row per active Product, tags each row with its
 * Product, and asks PaymentManager for store details; onSkuDetailUpdated then fills prices and buy
 * buttons. The activity registers itself as purchase listener in onCreate and removes itself in
 * onDestroy. Failures from either callback go to the status text through getReason. Observing
 * hasBoughtADRemove shows the ads-removed status and disables every buy button.
 */
package com.obtazo.adv.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.obtazo.adv.R;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.pay.PaymentResult;
import com.obtazo.adv.pay.Product;
import com.obtazo.adv.pay.PurchaseListener;
import com.obtazo.adv.pay.SkuDetailData;
import com.obtazo.adv.pay.SkuDetailListener;

import java.util.List;

/**
 * The shop: lists the ad-removal products, asks the store for their prices and whether they are
 * bought, and buys one. When the store cannot be used it says why and offers nothing to buy.
 */
public class ShopActivity extends AppCompatActivity implements SkuDetailListener, PurchaseListener {
    /**
     * Shows failure reasons and the ads-removed message; it is hidden once store details arrive
     * successfully.
     */
    private TextView mStatusView;
    private View mProgressView;
    private ViewGroup mProductsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neroadv_activity_shop);
        setTitle(R.string.neroadv_shop_title);
        mStatusView = findViewById(R.id.neroadv_shop_status);
        mProgressView = findViewById(R.id.neroadv_shop_progress);
        mProductsView = findViewById(R.id.neroadv_shop_products);
        // A product that is not active gets no row, so its store details are skipped later.
        for (Product product : Product.values()) {
            if (product.isActive()) {
                // attachToRoot is false so the row takes layout params from the container while
                // addView below does the attaching.
                View row = LayoutInflater.from(this).inflate(R.layout.neroadv_item_product, mProductsView, false);
                // The tag is how onSkuDetailUpdated finds this row again with findViewWithTag.
                row.setTag(product);
                ((TextView) row.findViewById(R.id.neroadv_product_name)).setText(getProductName(product));
                mProductsView.addView(row);
            }
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.addPurchaseListener(this);
        // Observed with the activity as lifecycle owner; null counts as not bought.
        paymentManager.hasBoughtADRemove().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean bought) {
                if (bought != null && bought) {
                    showStatus(getString(R.string.neroadv_shop_ads_removed));
                    setBuyEnabled(false);
                }
            }
        });
        // The activity is both context and listener; the answer arrives in onSkuDetailUpdated.
        paymentManager.getSkuDetailData(this, this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with addPurchaseListener in onCreate.
        PaymentManager.getInstance().removePurchaseListener(this);
        super.onDestroy();
    }

    @Override
    public void onSkuDetailUpdated(PaymentResult paymentResult, List<SkuDetailData> skuDetails) {
        // Progress is hidden on any outcome, success or failure.
        mProgressView.setVisibility(View.GONE);
        // On failure rows keep only their names: no price and no buy click listener.
        if (paymentResult != PaymentResult.Successful) {
            showStatus(getString(getReason(paymentResult)));
            return;
        }
        mStatusView.setVisibility(View.GONE);
        // A successful but null list leaves the rows without prices.
        if (skuDetails == null) {
            return;
        }
        for (final SkuDetailData skuDetail : skuDetails) {
            // Details for a product without a row, such as an inactive one, are skipped.
            View row = mProductsView.findViewWithTag(skuDetail.product);
            if (row == null) {
                continue;
            }
            ((TextView) row.findViewById(R.id.neroadv_product_price)).setText(skuDetail.price);
            Button buy = row.findViewById(R.id.neroadv_product_buy);
            // For example hasBought true gives the bought label and a disabled button.
            buy.setText(skuDetail.hasBought ? R.string.neroadv_shop_bought : R.string.neroadv_shop_buy);
            buy.setEnabled(!skuDetail.hasBought);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // skuDetail is final so each button buys the detail of its own row; the result
                    // comes back through onProductPurchased.
                    PaymentManager.getInstance().buyProduct(ShopActivity.this, skuDetail);
                }
            });
        }
    }

    @Override
    public void onProductPurchased(PaymentResult paymentResult, Product product) {
        // Only failures are shown; a successful purchase changes nothing in this method.
        if (paymentResult != PaymentResult.Successful) {
            showStatus(getString(getReason(paymentResult)));
        }
    }

    private void showStatus(String text) {
        mStatusView.setText(text);
        mStatusView.setVisibility(View.VISIBLE);
    }

    private void setBuyEnabled(boolean enabled) {
        // Every child is a row inflated from the product layout, so each has a buy button to find
        // by id.
        for (int i = 0; i < mProductsView.getChildCount(); i++) {
            mProductsView.getChildAt(i).findViewById(R.id.neroadv_product_buy).setEnabled(enabled);
        }
    }

    /**
     * ServiceNotAvailable and BillingNotSupport share one message; Unknown, and any other result
     * such as Successful, gets the generic error.
     */
    private static int getReason(PaymentResult paymentResult) {
        switch (paymentResult) {
            case ServiceNotAvailable:
            case BillingNotSupport:
                return R.string.neroadv_payment_not_support;
            case NetError:
                return R.string.neroadv_error_check_phone_network;
            case Canceled:
                return R.string.neroadv_cancel_payment;
            case NeedHandlerError:
                return R.string.neroadv_handle_payment_error;
            default:
                return R.string.neroadv_error_unknown;
        }
    }

    /**
     * Any product not listed, here ADRemoveForever, gets the forever name.
     */
    private static int getProductName(Product product) {
        switch (product) {
            case ADRemoveOneMonth:
                return R.string.neroadv_product_ad_remove_one_month;
            case ADRemoveSixMonth:
                return R.string.neroadv_product_ad_remove_six_month;
            case ADRemoveOneYear:
                return R.string.neroadv_product_ad_remove_one_year;
            default:
                return R.string.neroadv_product_ad_remove_forever;
        }
    }
}
