/*
 * Tests when ExternalADManager wants ads shown, and what a banner load does without a purchase.
 * Before each test the app is started with consent, and an observer records every value of the
 * needShowAD LiveData, so the last recorded value can be checked against the synchronous
 * needShowAD() answer. Purchase results are fed to PaymentManager directly and delivered by idling
 * the main looper.
 */
package com.obtazo.adv.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obtazo.AppTestRunner;
import com.obtazo.adv.NeroAdvManager;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.pay.PaymentResult;
import com.obtazo.adv.pay.Product;
import com.obtazo.oauth.AccountApplication;
import com.obtazo.transfer.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ExternalADManagerTest {
    /**
     * Every value the LiveData emits, in order. observeForever needs no lifecycle owner, so values
     * are recorded without any active screen.
     */
    private final List<Boolean> mNeedShowAD = new ArrayList<>();

    @Before
    public void agreedStart() throws Exception {
        AppStart.start(true);
        ExternalADManager.getInstance().getNeedShowAD().observeForever(mNeedShowAD::add);
    }

    @Test
    public void adsFollowTheAccountLimitAndThePurchaseFlag() throws Exception {
        ExternalADManager ads = ExternalADManager.getInstance();
        assertTrue(ads.needShowAD());

        // The account's remove-ads flag turns ads off, and logging out turns them back on.
        AccountApplication.getInstance().setRemoveAds(true);
        assertFalse(ads.needShowAD());
        AccountApplication.getInstance().setLogout();
        assertTrue(ads.needShowAD());

        // A cancelled purchase changes nothing. The later successful one-year purchase turns ads
        // off, and the LiveData's latest value must agree.
        PaymentManager.getInstance().onPurchaseProductFinished(PaymentResult.Canceled, Product.ADRemoveForever);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.needShowAD());

        PaymentManager.getInstance().onPurchaseProductFinished(PaymentResult.Successful, Product.ADRemoveOneYear);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ads.needShowAD());
        assertEquals(Boolean.FALSE, mNeedShowAD.get(mNeedShowAD.size() - 1));

        // Starting the app again must keep the purchase: NeroAdvManager still reports a bought ad
        // removal, and the manager, fetched anew, wants no ads.
        AppStart.start(true);
        assertTrue(NeroAdvManager.getInstance().hasADRemoveBought());
        assertFalse(ExternalADManager.getInstance().needShowAD());
    }

    @Test
    public void aBannerWithoutPurchaseLoadsNoAd() {
        // A bare activity and a detached FrameLayout host the banner. onADLoaded throws, so any ad
        // that is delivered fails the test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        List<Integer> failures = new ArrayList<>();
        ExternalADManager.getInstance().loadBannerAD(activity, ExternalADManager.PositionBanner.Common,
                new EmbeddedADListener() {
                    @Override
                    public void onADLoaded(ADView adView) {
                        throw new AssertionError("no ad expected");
                    }

                    @Override
                    public void onADLoadFailed(int code) {
                        failures.add(code);
                    }

                    @Override
                    public void onADOpened() {
                    }

                    @Override
                    public void onADClosed() {
                    }

                    @Override
                    public void onADClicked() {
                    }
                }, container);
        // After idling there must be exactly one failure callback, and nothing may have been added
        // to the container.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.size());
        assertEquals(0, container.getChildCount());
    }
}
