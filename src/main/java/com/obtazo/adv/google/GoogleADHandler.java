/*
 * Implements the ADHandler interface on top of Google Mobile Ads, covering banner, native,
 * interstitial, splash and app-open ads. Each request is fired at once. When its result arrives,
 * ExternalADManager.needShowAD() is checked again, and only then is the ad attached to a container
 * or reported. Loaded ads are wrapped in GoogleBannerADView, GoogleNativeADView or
 * GoogleInterstitialAD, so callers only see the external interfaces. SDK callbacks are forwarded
 * to the caller's listener, and a closed ad also triggers ExternalADManager.showBuyADRemoveTip.
 * init must run before appOpenAdv because it creates the manager that appOpenAdv uses.
 */
package com.obtazo.adv.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obtazo.adv.R;
import com.obtazo.adv.external.ADHandler;
import com.obtazo.adv.external.EmbeddedADListener;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.adv.external.InterstitialADListener;
import com.obtazo.adv.external.InterstitialADShower;
import com.obtazo.adv.external.RewardedADListener;
import com.obtazo.adv.external.RewardedADShower;
import com.obtazo.adv.external.SplashADListener;

public class GoogleADHandler implements ADHandler {

    /**
     * Created only in init; appOpenAdv dereferences it, so calling appOpenAdv before init throws a
     * NullPointerException.
     */
    private AppOpenManager mAppOpenManager;

    @Override
    public void init(Context context) {
        MobileAds.initialize(context);
        // The app-open manager is given the Home interstitial unit id from getUnitId rather than a
        // separate id.
        mAppOpenManager = new AppOpenManager(context, getUnitId(ExternalADManager.PositionInterstitial.Home));
    }

    @Override
    public void loadBannerAD(final Activity activity, ExternalADManager.PositionBanner position, final EmbeddedADListener listener, final ViewGroup container) {
        // A new AdView is built for every call. The banner already in the container is destroyed
        // only when this one finishes loading, so the old ad stays visible while the new request
        // is pending.
        final AdView adView = new AdView(activity);
        adView.setAdUnitId(getUnitId(position));
        // The size is fixed at FULL_BANNER whatever the position is.
        adView.setAdSize(AdSize.FULL_BANNER);

        // 指定ad监听器
        adView.setAdListener(new AdListener() {
            // 广告关闭后调用
            @Override
            public void onAdClosed() {
                if (null != listener)
                    listener.onADClosed();
                ExternalADManager.getInstance().showBuyADRemoveTip(activity);
            }
            // 广告数据加载失败后调用
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                if (null != listener)
                    listener.onADLoadFailed(errorCode.getCode());
            }
            @Override
            public void onAdOpened() {
                if (null != listener)
                    listener.onADOpened();
            }

            // 广告数据加载成功后调用
            @Override
            public void onAdLoaded() {
                // The check runs at load time, not before the request. A banner that arrives after
                // ads have been turned off is therefore destroyed, never attached, and the
                // listener is not told.
                if (!ExternalADManager.getInstance().needShowAD()) {
                    adView.destroy();
                    return;
                }

                if (null != container) {
                    // destroyBannerAD has to run before removeAllViews because it inspects child
                    // 0. After removal that index is empty, and the old AdView would be detached
                    // without being destroyed.
                    destroyBannerAD(container);
                    container.removeAllViews();
                    container.addView(adView);
                }

                if (null != listener)
                    listener.onADLoaded(new GoogleBannerADView(adView)); // 主动排除掉父类中的一些不想被看到的方法，只暴露一些必须的方法
            }

            @Override
            public void onAdClicked() {
                if (null != listener)
                    listener.onADClicked();
            }
        });

        // 发起广告请求
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroyBannerAD(ViewGroup container) {
        // Only the first child is examined. An empty container yields null and a non-AdView child
        // is left alone, so in both cases nothing is destroyed.
        View view = container.getChildAt(0);

        if (view instanceof AdView) {
            ((AdView) view).destroy();
        }
    }

    @Override
    public void loadNativeAD(final Activity activity, ExternalADManager.PositionNative position,
                             final EmbeddedADListener listener, final ViewGroup container) {
        // One wrapper is shared by both callbacks: onNativeAdLoaded fills it with the ad and
        // inflated view, and onAdLoaded attaches and reports it.
        final GoogleNativeADView adView = new GoogleNativeADView();
        AdLoader adLoader = new AdLoader.Builder(activity, getUnitId(position))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        if (ExternalADManager.getInstance().needShowAD()) {
                            // Inflated against the container so it gets matching layout params,
                            // but not attached yet; attaching happens in onAdLoaded after the
                            // container is cleared.
                            View view = activity.getLayoutInflater().inflate(R.layout.neroadv_google_native_ad, container, false);
                            // 将图片加载生成的unifiedNativeAd，和容器view，填入GoogleNativeADView中
                            adView.setUnifiedNativeAd(unifiedNativeAd, (NativeAdView) view);
                        } else {
                            // When ads are no longer wanted, the native ad is destroyed and the
                            // shared wrapper stays empty, which its null-checked destroy
                            // tolerates.
                            unifiedNativeAd.destroy();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (null != listener)
                            listener.onADClosed();
                        ExternalADManager.getInstance().showBuyADRemoveTip(activity);
                    }

                    @Override
                    public void onAdOpened() {
                        if (null != listener)
                            listener.onADOpened();
                    }

                    @Override
                    public void onAdLoaded() {
                        if (!ExternalADManager.getInstance().needShowAD()) {
                            adView.destroy();
                            return;
                        }

                        // Unlike the banner path, the listener is told about the load before the
                        // view is placed in the container.
                        if (null != listener)
                            listener.onADLoaded(adView);
                        if (null != container) {
                            // As with banners, the old native view must be destroyed while it is
                            // still child 0, before removeAllViews clears it.
                            destroyNativeAD(container);
                            container.removeAllViews();

                            // 广告data数据加载成功后， 将adView添加至container中
                            ViewGroup.MarginLayoutParams layoutParams = null;
                            // A FrameLayout gets params with full width, content height and bottom
                            // gravity, and a LinearLayout gets its own params type. Any other
                            // container falls back to addView's default params.
                            if (container instanceof FrameLayout) {
                                layoutParams = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                            } else if (container instanceof LinearLayout) {
                                layoutParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                            }

                            if (null != layoutParams) {
                                container.addView(adView.getView(), layoutParams);
                            } else {
                                container.addView(adView.getView());
                            }
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (null != listener)
                            listener.onADClicked();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        Log.i("loadNativeAD", "onAdFailedToLoad");
                        if (null != listener)
                            listener.onADLoadFailed(errorCode.getCode());
                    }
                }).build();

        // 通过广告builder，请求广告数据
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroyNativeAD(ViewGroup container) {
        // The view attached in onAdLoaded is the NativeAdView itself as the only child, so after a
        // native load it is the one found at index 0 here.
        View view = container.getChildAt(0);

        if (view instanceof NativeAdView) {
            ((NativeAdView) view).destroy();
        }
    }

    @Override
    public InterstitialADShower loadInterstitialAD(final Activity activity, ExternalADManager.PositionInterstitial position, final InterstitialADListener listener) {
        // The shower is returned immediately and the load callback fills it later. Until the ad
        // arrives, the caller holds a shower with no interstitial set.
        final InterstitialADShower ad = new InterstitialADShower(activity);

        AdRequest adRequest = new AdRequest.Builder().build();

        // 构建广告
        InterstitialAd.load(activity, getUnitId(position), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        if (null != listener)
                            listener.onADLoadFailed(loadAdError.getCode());
                    }

                    @Override
                    public void onAdLoaded(final InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        // 广告load加载完成后，充值广告显示监听
                        if (!ExternalADManager.getInstance().needShowAD()) {
                            ad.destroy();
                            return;
                        }

                        // The full-screen callback is attached before the ad is wrapped, so show,
                        // click and dismiss events from any later show() reach the listener.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            // 点击事件监听
                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                if (null != listener)
                                    listener.onADClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                if (null != listener)
                                    listener.onADClosed();
                                ExternalADManager.getInstance().showBuyADRemoveTip(activity);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                // A failure to show is reported through onADLoadFailed, so the
                                // listener receives load and show failures through the same call.
                                if (null != listener)
                                    listener.onADLoadFailed(adError.getCode());
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                if (null != listener)
                                    listener.onADOpened();
                            }
                        });
                        // 设置一个自己的interstitial广告
                        ad.setInterstitialAD(new GoogleInterstitialAD(activity, interstitialAd));
                        // The shower is told first, with its interstitial already set, and the
                        // caller's listener second.
                        ad.onADLoaded();
                        if (null != listener)
                            listener.onADLoaded();
                    }
                });
        return ad;
    }

    @Override
    public InterstitialADShower loadSplashAD(final Activity activity, final ViewGroup container,
                                             final TextView skipView, final String appId,
                                             final int countdown, final SplashADListener listener) {
        // Splash ads reuse interstitial loading with the Common position, and the adapter below
        // renames the events. Loaded becomes onADPresent, opened becomes onADExposure, closed
        // becomes onADDismissed, and a failure becomes onNoAD.
        return loadInterstitialAD(activity, ExternalADManager.PositionInterstitial.Common, new InterstitialADListener() {
            @Override
            public void onADLoaded() {
                listener.onADPresent();
            }

            @Override
            public void onADOpened() {
                listener.onADExposure();
            }

            @Override
            public void onADClicked() {
                listener.onADClicked();
            }

            @Override
            public void onADClosed() {
                listener.onADDismissed();
                ExternalADManager.getInstance().showBuyADRemoveTip(activity);
            }

            @Override
            public void onADLoadFailed(int code) {
                // Only the numeric code is passed on; the message is always an empty string.
                listener.onNoAD(code, "");
            }
        });
    }

    @Override
    public void destroyInterstitialAD(InterstitialADShower ad) {
        // A null shower is accepted and ignored.
        if (null != ad) {
            ad.destroy();
        }
    }

    @Override
    public RewardedADShower loadRewardedAD(Activity activity, ExternalADManager.PositionRewarded position, final RewardedADListener listener) {
        return (new RewardedADShower(activity));
    }

    @Override
    public void destroyRewardedAD(RewardedADShower ad) { }

    @Override
    public void appOpenAdv(boolean isOpen) {
        if (isOpen) {
            mAppOpenManager.open();
        } else {
            mAppOpenManager.close();
        }
    }

    @Override
    public boolean needCheckPermission() {
        return false;
    }

    // 配置广告Id，*客户需要补充*
    private String getUnitId(ExternalADManager.PositionBanner position) {
        // Every banner position resolves to the same unit id.
        switch (position) {
            default:
                return "YOUR_BANNER_AD_UNIT_ID";
        }
    }

    private String getUnitId(ExternalADManager.PositionNative position) {
        switch (position) {
            default:
                return "YOUR_NATIVE_AD_UNIT_ID";
        }
    }

    private String getUnitId(ExternalADManager.PositionInterstitial position) {
        // default has no statements and falls through into case Common. For example, Common
        // resolves to the common id, Home to its own id, and any other position to the common id.
        switch (position) {
            default:
            case Common:
                return "YOUR_INTERSTITIAL_AD_UNIT_ID";
            case Home:
                return "YOUR_HOME_INTERSTITIAL_AD_UNIT_ID";
        }
    }

    private String getUnitId(ExternalADManager.PositionRewarded position) {
        switch (position) {
            default:
                return "YOUR_REWARDED_AD_UNIT_ID";
        }
    }
}
