/*
 * Loads images into an ImageView through Glide as center-cropped bitmaps, from a drawable id, a
 * local file or the picture embedded in an audio file. When inflated from XML, init reads a
 * default image, a stateful flag, a corner radius and a custom-image switch, then loads the chosen
 * drawable right away. The default image id also serves as the error fallback for drawable loads.
 * Audio art goes through the AudioThumbnailModelLoader and AudioThumbnailModel pair, which extract
 * the embedded picture.
 */
package com.obtazo.common.viewcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.obtazo.common.R;
import com.obtazo.common.viewcontrols.glide.AudioThumbnailModel;
import com.obtazo.common.viewcontrols.glide.AudioThumbnailModelLoader;

import java.io.File;

/**
 * Global ImageView with glide offer.
 */

public class GlideImageView extends androidx.appcompat.widget.AppCompatImageView {

    private Context mContext;

    /**
     * Holds the image loaded at construction, and setImage(int) shows it again when a load fails.
     */
    private int mImageResId;

    private String mUrl;

    // Indicate whether use stateful Image or no.
    private boolean mStateful;

    protected int mRadius = 0;

    public GlideImageView(Context context, int imageResId) {
        super(context);
        this.mImageResId = imageResId;
        // Because mImageResId was just set to the same id, a failed load here falls back to the
        // very image it asked for.
        setImage(imageResId);
    }

    public GlideImageView(Context context, int imageResId, boolean stateful) {
        super(context);
        this.mImageResId = imageResId;
        this.mStateful = stateful;
        setImage(imageResId);
    }

    public GlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Each Glide request applies centerCrop to the bitmap, and that cropped bitmap is then
        // placed from the start with bounds adjusted to it.
        setScaleType(ImageView.ScaleType.FIT_START);
        setAdjustViewBounds(true);
        this.mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.common_GlideImageView);
        this.mImageResId = typedArray.getResourceId(R.styleable.common_GlideImageView_common_defaultImage, 0);
        // From XML the stateful flag defaults to true, while the two-argument code constructor
        // leaves it false.
        this.mStateful = typedArray.getBoolean(R.styleable.common_GlideImageView_common_stateful, true);
        this.mRadius = typedArray.getDimensionPixelSize(R.styleable.common_GlideImageView_common_radius, 0);
        boolean isSelfHandle = typedArray.getBoolean(R.styleable.common_GlideImageView_common_customImage, false);
        // When the custom-image switch is on, imageSrc replaces the default image, so it also
        // becomes the error fallback for later setImage(int) calls.
        if (isSelfHandle) {
            this.mImageResId = typedArray.getResourceId(R.styleable.common_GlideImageView_common_imageSrc, 0);
        }
        // The typed array is recycled before the load, because only the copied values are needed
        // afterwards.
        typedArray.recycle();
        setImage(mImageResId);
    }

    /**
     * Set customize image by resID
     *
     * @param resId <p>The local drawable resID</p>
     */
    public void setImage(int resId) {
        Glide.with(getContext())
                .load(resId)
                .asBitmap()
                .error(mImageResId)
                .centerCrop()
                .into(this);
    }

    /**
     * Set local image by file.
     *
     * @param imagePath <p>The file path.</p>
     */
    public void setLocalImage(String imagePath, int resId) {
        // TextUtils.isEmpty also catches null, which would make the File constructor throw, so the
        // request is still built and can fall back to resId.
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = "/";
        }
        File file = new File(imagePath);
        Glide.with(getContext())
                .load(file)
                .asBitmap()
                .error(resId)
                .centerCrop()
                .dontAnimate()
                .into(this);
    }

    /**
     * Set local image by file.
     *
     * @param file <p>The file path and local image resource.</p>
     */
    public void setImage(File file, int resId) {
        Glide.with(getContext())
                .load(file)
                .asBitmap()
                .error(resId)
                .centerCrop()
                .dontAnimate()
                .into(this);
    }

    /**
     * Set the embedded picture of an audio file as image.
     *
     * @param file <p>The audio file.</p>
     */
    public void setAudioImage(File file, int defaultImageResId) {
        Glide.with(getContext())
                .using(new AudioThumbnailModelLoader())
                .load(new AudioThumbnailModel(file))
                .asBitmap()
                .placeholder(defaultImageResId)
                .centerCrop()
                .dontAnimate()
                .into(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // Ignore all exception.
            // FIXME: Try to find the root cause from the code side.
        }
    }

}
