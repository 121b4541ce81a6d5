/*
 * Fills an inflated NativeAdView from a loaded NativeAd and sizes it once it has been laid out.
 * setUnifiedNativeAd stores the view and runs fillADView, which binds assets to child views, hides
 * slots the ad lacks, registers the views it shows and finally binds the ad. Before
 * setUnifiedNativeAd runs, getView returns null and destroy does nothing. After the first layout,
 * a one-shot listener resizes the view, then a second one-shot listener on the parent clamps it.
 */
package com.obtazo.adv.google;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obtazo.adv.R;
import com.obtazo.adv.external.ADView;

class GoogleNativeADView implements ADView {

    /**
     * Set only by setUnifiedNativeAd; it stays null when the handler drops an ad it no longer
     * wants to show.
     */
    private NativeAdView mUnifiedNativeAdView;

    // 设置unifiedNativeAd，并填充mUnifiedNativeAdView的数据，最后控制view的显示隐藏
    void setUnifiedNativeAd(NativeAd unifiedNativeAd, NativeAdView unifiedNativeAdView) {
        mUnifiedNativeAdView = unifiedNativeAdView;

        // Populate and show the ad.
        // 根据broker生成adView控件，然后将unifiedNativeAdView中的image/name/description填入其中
        fillADView(unifiedNativeAd);

    }

    @Override
    public void destroy() {
        if (null != mUnifiedNativeAdView)
            mUnifiedNativeAdView.destroy();
    }

    @Override
    public View getView() {
        return mUnifiedNativeAdView;
    }

    // 填充mUnifiedNativeAdView数据
    private void fillADView(NativeAd unifiedNativeAd) {
        ImageView imageView;
        TextView headLineView;
        TextView bodyView;
        TextView storeView;
        MediaView mediaView;
        Button callToActionView;
        AppCompatRatingBar ratingBar;

        imageView = mUnifiedNativeAdView.findViewById(R.id.icon);
        final NativeAd.Image icon = unifiedNativeAd.getIcon();
        // 将unifiedNativeAd的图片填写入adView中
        if (icon != null) {
            imageView.setImageDrawable(icon.getDrawable());
            mUnifiedNativeAdView.setIconView(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        headLineView = mUnifiedNativeAdView.findViewById(R.id.headline);
        headLineView.setText(unifiedNativeAd.getHeadline());
        mUnifiedNativeAdView.setHeadlineView(headLineView);

        ratingBar = mUnifiedNativeAdView.findViewById(R.id.rating_bar);
        bodyView = mUnifiedNativeAdView.findViewById(R.id.body);
        Double stars = unifiedNativeAd.getStarRating();
        // A positive star rating takes the body's place. For example, 4.5 shows 4.5 stars with the
        // body hidden, while null or 0 hides the rating bar and shows the body text instead.
        if (null != stars && stars > 0) {
            bodyView.setVisibility(View.GONE);
            ratingBar.setRating(stars.floatValue());
            mUnifiedNativeAdView.setStarRatingView(ratingBar);
        } else {
            ratingBar.setVisibility(View.GONE);
            bodyView.setText(unifiedNativeAd.getBody());
            mUnifiedNativeAdView.setBodyView(bodyView);
        }

        String store = unifiedNativeAd.getStore();
        String advertiser = unifiedNativeAd.getAdvertiser();
        storeView = mUnifiedNativeAdView.findViewById(R.id.third_line);
        // The third line prefers the advertiser over the store; for example, an empty advertiser
        // with a store name present shows the store. With neither, the line is hidden and the
        // body, when it is showing because there is no rating, is set to three lines.
        if (!TextUtils.isEmpty(advertiser)) {
            storeView.setText(advertiser);
            mUnifiedNativeAdView.setAdvertiserView(storeView);
        } else if (!TextUtils.isEmpty(store)) {
            storeView.setText(store);
            mUnifiedNativeAdView.setStoreView(storeView);
        } else {
            storeView.setVisibility(View.GONE);
            if (bodyView.getVisibility() == View.VISIBLE) {
                bodyView.setLines(3);
            }
        }

        mediaView = mUnifiedNativeAdView.findViewById(R.id.media_view);
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaView.setMediaContent(unifiedNativeAd.getMediaContent());
        mUnifiedNativeAdView.setMediaView(mediaView);

        callToActionView = mUnifiedNativeAdView.findViewById(R.id.action_button);
        callToActionView.setText(unifiedNativeAd.getCallToAction());
        mUnifiedNativeAdView.setCallToActionView(callToActionView);

        // setNativeAd is called after every asset view has been registered, so the NativeAdView
        // has all of them when the ad is bound.
        mUnifiedNativeAdView.setNativeAd(unifiedNativeAd);



        // 布局完成后将高度设为宽度的0.8倍，且不超过父容器高度
        mUnifiedNativeAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because the resize below triggers another layout pass, which would
                // otherwise run this listener again.
                mUnifiedNativeAdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // For example, a width of 1000 px gives 800. setLayoutParams is skipped when the
                // height already matches, so no extra layout is requested.
                int height = (int) (mUnifiedNativeAdView.getWidth() * 0.8);
                if (mUnifiedNativeAdView.getHeight() != height) {
                    ViewGroup.LayoutParams layoutParams = mUnifiedNativeAdView.getLayoutParams();
                    layoutParams.height = height;
                    // Bottom gravity is re-applied for FrameLayout or LinearLayout params; other
                    // param types are only given the new height.
                    if (layoutParams instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;
                    }
                    else if (layoutParams instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM;
                    }

                    mUnifiedNativeAdView.setLayoutParams(layoutParams);
                }

                // If the view has no parent there is nothing to clamp against, so the second pass
                // is skipped.
                final ViewGroup parent = (ViewGroup) mUnifiedNativeAdView.getParent();
                if (null == parent)
                    return;

                // Waits for the parent's next layout so the comparison uses heights that reflect
                // the resize above.
                parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int parentHeight = parent.getHeight();

                        // For example, a width of 1000 gives 800, but a parent only 600 px high
                        // lowers it to 600; a parent taller than 800 leaves it unchanged.
                        if (mUnifiedNativeAdView.getHeight() > parentHeight) {
                            ViewGroup.LayoutParams layoutParams = mUnifiedNativeAdView.getLayoutParams();
                            layoutParams.height = parentHeight;

                            mUnifiedNativeAdView.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
        });
    }
}
