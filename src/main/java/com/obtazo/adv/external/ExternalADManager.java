/*
 * Decides whether ads are shown, and routes every ad load to one ADHandler backend. init wires a
 * MediatorLiveData to the purchase state and the account state, then creates the backend through
 * ADFactory. Load calls do nothing until init has run, or while ads are not wanted. As LiveData
 * setValue and addSource are used, init must run on the main thread.
 */
package com.obtazo.adv.external;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.obtazo.adv.R;
import com.obtazo.adv.google.ADFactory;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.utils.ToastUtil;
import com.obtazo.oauth.AccountApplication;

/**
 * The app's one door to ads. Ads are wanted unless ad removal was bought (purchase or serial
 * number, as PaymentManager keeps it) or the signed-in account has ad removal.
 */
public class ExternalADManager {
    public enum PositionBanner {Common}

    public enum PositionNative {Common}

    public enum PositionInterstitial {Common, Home}

    public enum PositionRewarded {Common}

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ExternalADManager sInstance;

    private ADHandler mADHandler;
    /**
     * Recomputed from both the purchase and the account sources whenever either one changes.
     */
    private final MediatorLiveData<Boolean> mNeedShowAD = new MediatorLiveData<>();

    public static ExternalADManager getInstance() {
        if (sInstance == null) {
            synchronized (ExternalADManager.class) {
                if (sInstance == null) {
                    sInstance = new ExternalADManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts the ad backend once; later calls do nothing.
     */
    public synchronized void init(Context context) {
        if (mADHandler != null) {
            return;
        }
        // The account application is initialised before its hasRemoveAds is wired as a source
        // below.
        AccountApplication.getInstance().init(context.getApplicationContext());
        Observer<Boolean> update = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                mNeedShowAD.setValue(needShowAD());
            }
        };
        mNeedShowAD.addSource(PaymentManager.getInstance().hasBoughtADRemove(), update);
        mNeedShowAD.addSource(AccountApplication.getInstance().hasRemoveAds(), update);
        // Seeds a value at once, so observers get an answer before either source emits.
        mNeedShowAD.setValue(needShowAD());
        // The backend is created last, and a non-null mADHandler is what makes later init calls
        // return early.
        mADHandler = ADFactory.createADHandler();
        mADHandler.init(context);
    }

    public boolean needShowAD() {
        // Bought ad removal wins over the account state; null counts as not bought.
        Boolean bought = PaymentManager.getInstance().hasBoughtADRemove().getValue();
        if (bought != null && bought) {
            return false;
        }
        AccountApplication account = AccountApplication.getInstance();
        // With no account context ads are shown; for example, bought null, context set and
        // isRemoveAds true gives false.
        return account.getContext() == null || !account.isRemoveAds();
    }

    public LiveData<Boolean> getNeedShowAD() {
        return mNeedShowAD;
    }

    public boolean needCheckPermission() {
        return mADHandler != null && mADHandler.needCheckPermission();
    }

    /**
     * Null when ads are off or the backend has not started: the caller goes on without an ad.
     */
    public InterstitialADShower loadSplashAD(Activity activity, ViewGroup container, TextView skipView,
                                             String posId, int timeout, SplashADListener listener) {
        if (!needShowAD() || mADHandler == null) {
            return null;
        }
        return mADHandler.loadSplashAD(activity, container, skipView, posId, timeout, listener);
    }

    public void destroyInterstitialAD(InterstitialADShower ad) {
        if (mADHandler != null) {
            mADHandler.destroyInterstitialAD(ad);
        }
    }

    public void loadBannerAD(Activity activity, PositionBanner position, EmbeddedADListener listener,
                             ViewGroup container) {
        if (needShowAD() && mADHandler != null) {
            mADHandler.loadBannerAD(activity, position, listener, container);
        }
    }

    public void loadNativeAD(Activity activity, PositionNative position, EmbeddedADListener listener,
                             ViewGroup container) {
        if (needShowAD() && mADHandler != null) {
            mADHandler.loadNativeAD(activity, position, listener, container);
        }
    }

    public void destroyNativeAD(ViewGroup container) {
        // A null container is ignored.
        if (mADHandler != null && container != null) {
            mADHandler.destroyNativeAD(container);
        }
    }

    /**
     * After an ad closes, tells the user that ads can be removed.
     */
    public void showBuyADRemoveTip(Activity activity) {
        // The tip appears only while ads are still wanted, so users who removed ads never see it.
        if (needShowAD()) {
            ToastUtil.getInstance().showLongToast(R.string.neroadv_buy_ad_remove_tip);
        }
    }
}
