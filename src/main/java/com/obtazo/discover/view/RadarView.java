/*
 * Draws an animated radar around a centered background bitmap. Rings expand outward from the
 * bitmap's radius, and a sweep-gradient wedge and a line rotate one degree per frame. onMeasure
 * computes radius and builds the bitmap once through afterMeasure, and onSizeChanged sets the
 * center. Each onDraw call both paints and advances the animation state, then calls invalidate to
 * request the next frame. start and stop only toggle isAnimator and request a redraw.
 */
package com.obtazo.discover.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.obtazo.common.entity.Device;
import com.obtazo.common.utils.UIUtils;
import com.obtazo.discover.R;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends View {
    /**
     * A 100 dp size is used for either dimension when its measure mode is not EXACTLY.
     */
    private float mHeight = UIUtils.dp2px(getContext(), 100);
    private float mWidth = UIUtils.dp2px(getContext(), 100);

    private Paint mScanLinePaint;
    private Bitmap mBitmap;
    private Paint mScanPaint;
    private Matrix mMatrix;


    /**
     * Recomputed in each onMeasure call and clamped to at least minRadius.
     */
    private int radius = 200;
    private int mScanAngle = 0;
    private Paint centerPaint;
    /**
     * Serves three purposes: it is the floor for radius, it is the distance a ring travels before
     * the next ring starts, and it appears in the radius formula.
     */
    private int minRadius = 100;
    /**
     * Each ring's extra distance beyond radius, oldest first.
     */
    private List<Float> spreadRadius = new ArrayList<>();
    private Paint spreadPaint;
    private float centerX;
    private float centerY;

    private List<Device> mDevices = new ArrayList<>();
    private List<Integer> mOtherUserSize = new ArrayList<>();

    private Bitmap otherBitmap;
    private boolean isAnimator = false;

    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);

        // Seeded with one ring so onDraw's get(size - 1) never runs on an empty list.
        spreadRadius.add(0.0f);
        spreadPaint = new Paint();
        spreadPaint.setAntiAlias(true);
        spreadPaint.setStyle(Paint.Style.STROKE);
        spreadPaint.setColor(getContext().getResources().getColor(R.color.white));
        spreadPaint.setStrokeWidth(1);
        mScanPaint = new Paint();
        mScanPaint.setAntiAlias(true);

        mScanLinePaint = new Paint();
        mScanLinePaint.setAntiAlias(true);
        mScanLinePaint.setColor(Color.WHITE);
        mScanLinePaint.setStrokeWidth(2);

        mMatrix = new Matrix();
    }

    /**
     * Safe to call from any thread: invalidate runs on the main thread and postInvalidate
     * elsewhere. A non-zero delay schedules stop() after that many ms on the main thread's
     * Handler. A delay of 0 runs until stop() is called.
     */
    public void start(long delay) {
        isAnimator = true;
        if (Looper.getMainLooper() == Looper.myLooper())
            invalidate();
        else
            postInvalidate();
        if (delay != 0)
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, delay);
    }

    public void stop() {
        isAnimator = false;
        if (Looper.getMainLooper() == Looper.myLooper())
            invalidate();
        else
            postInvalidate();
    }

    private void afterMeasure() {
        if (radius <= minRadius) {
            radius = minRadius;
        }
        // The bitmap is built only once, so later changes to radius do not resize it. For example,
        // an exact width of 1080 gives radius 540 − 400 = 140 and a 280 px bitmap; a width of 800
        // gives 0, which is clamped to 100 for a 200 px bitmap.
        if (mBitmap == null) {
            mBitmap = MyViewUtil.getBitmap(getContext(), R.drawable.common_ic_radar_bg, radius * 2);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < spreadRadius.size(); i++) {
            float curRadius = spreadRadius.get(i);
            canvas.drawCircle(centerX, centerY, radius + curRadius, spreadPaint);
            // Older rings grow faster. With three rings the oldest moves 3 px per frame, the
            // middle 2 px and the newest 1 px, which spreads the rings apart as they expand.
            int growth = spreadRadius.size() - i;
            spreadRadius.set(i, curRadius + growth);
        }
        // A new ring starts once the newest one passes minRadius. With more than three rings, the
        // oldest is dropped, and ringDropped marks that frame.
        if (spreadRadius.get(spreadRadius.size() - 1) > minRadius) {
            spreadRadius.add(0f);
        }
        boolean ringDropped = false;
        if (spreadRadius.size() > 3) {
            ringDropped = true;
            spreadRadius.remove(0);
        }
        // The bitmap is square (radius * 2 on each side), so its width also serves as the vertical
        // offset.
        canvas.drawBitmap(mBitmap, getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getWidth() / 2, centerPaint);
        mScanAngle = mScanAngle + 1;
        // The angle runs from 1 to 360 and wraps from 361 back to 1.
        if (mScanAngle > 360) mScanAngle = 1;
        Shader shader = new SweepGradient(centerX, centerY,
                Color.parseColor("#99FFFF"), Color.parseColor("#00FFFFFF"));
        //旋转--核心代码
        mMatrix.postRotate(mScanAngle, centerX, centerY);
        shader.setLocalMatrix(mMatrix);
        mScanPaint.setShader(shader);
        // The wedge's oval reaches bitmap width / 2.5 from center, which is 80 px for a 200 px
        // bitmap. It sweeps 190° starting at mScanAngle, and useCenter is true so it is drawn as a
        // filled pie slice.
        canvas.drawArc(
                (float) (getWidth() / 2 - mBitmap.getWidth() / 2.5),
                (float) (getHeight() / 2 - mBitmap.getWidth() / 2.5),
                (float) (getWidth() / 2 + mBitmap.getWidth() / 2.5),
                (float) (getHeight() / 2 + mBitmap.getWidth() / 2.5),
                mScanAngle, 190, true, mScanPaint);
        // The line has length radius and points along mScanAngle, which marks the leading edge of
        // the wedge.
        canvas.drawLine(centerX, centerY,
                (float) (centerX + radius * Math.cos(Math.toRadians(mScanAngle))),
                (float) (centerY + radius * Math.sin(Math.toRadians(mScanAngle))),
                mScanLinePaint);
        // Undoes the earlier rotation so that mMatrix returns to its prior state and rotations do
        // not accumulate across frames.
        mMatrix.postRotate(-mScanAngle, centerX, centerY);
        // While animating, every frame schedules the next one. After stop, frames continue until
        // one drops a ring, so the view comes to rest on that frame.
        if (isAnimator || !ringDropped) {
            invalidate();
        }
    }

    public float getMyHeight(int offset) {
        // The space between the bottom of the background circle (centerY + radius) and the view's
        // bottom edge, less the offset and a 5 dp margin.
        return getHeight() - centerY - radius - offset - UIUtils.dp2px(getContext(), 5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        if (modeW != MeasureSpec.EXACTLY) {
            width = (int) mWidth;
        }
        if (modeH != MeasureSpec.EXACTLY)
            height = (int) mHeight;
        // For example, a width of 1080 gives 540 − 400 = 140. afterMeasure raises any result below
        // minRadius up to minRadius.
        radius = width / 2 - minRadius * 4;
        setMeasuredDimension(width, height);
        afterMeasure();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
    }

}
