/*
 * Checks the shop screen on an agreed start: it lists one row per Product and shows how it behaves
 * when the store cannot sell and after a purchase. openShop runs before each test; it starts the
 * app, builds ShopActivity and idles the main looper so that posted work has run before any
 * assertion.
 */
package com.obtazo.adv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.AppTestRunner;
import com.obtazo.adv.R;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.pay.PaymentResult;
import com.obtazo.adv.pay.Product;
import com.obtazo.transfer.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ShopActivityTest {
    private ShopActivity mShop;

    @Before
    public void openShop() throws Exception {
        AppStart.start(true);
        mShop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shop's status line; the tests read both its visibility and its text.
     */
    private TextView status() {
        return mShop.findViewById(R.id.neroadv_shop_status);
    }

    @Test
    public void offersTheProductsButTheStoreAnswersUnpaid() {
        ViewGroup products = mShop.findViewById(R.id.neroadv_shop_products);
        // There is one row per Product value, and the first row is named after ADRemoveForever.
        assertEquals(Product.values().length, products.getChildCount());
        assertEquals(mShop.getString(R.string.neroadv_product_ad_remove_forever),
                ((TextView) products.getChildAt(0).findViewById(R.id.neroadv_product_name)).getText().toString());
        // No row may be bought while the store cannot sell.
        for (int i = 0; i < products.getChildCount(); i++) {
            assertFalse(products.getChildAt(i).findViewById(R.id.neroadv_product_buy).isEnabled());
        }
        // no Google Play services here: the store cannot sell, and the screen says so
        assertEquals(View.VISIBLE, status().getVisibility());
        assertEquals(mShop.getString(R.string.neroadv_handle_payment_error), status().getText().toString());
        // Without a purchase, ads stay on.
        assertTrue(ExternalADManager.getInstance().needShowAD());
    }

    @Test
    public void aPurchaseSetByTheTestRemovesTheAds() {
        // A successful purchase reported straight to PaymentManager, then delivered by idling,
        // must switch the status text to the ads-removed message and turn ads off.
        PaymentManager.getInstance().onPurchaseProductFinished(PaymentResult.Successful, Product.ADRemoveForever);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mShop.getString(R.string.neroadv_shop_ads_removed), status().getText().toString());
        assertFalse(ExternalADManager.getInstance().needShowAD());
    }
}
