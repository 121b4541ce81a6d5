/*
 * Draws a three-dot loading indicator: filled grey circles spaced 2 * maxRadius apart
 * horizontally. Each dot's radius moves back and forth between minRadius and maxRadius by
 * animatorSpeed per frame. The three dots start at different radii, so they pulse out of step.
 * init derives every size from the laid-out view and is called from onLayout, so the view must be
 * laid out before onDraw uses mPaint. onDraw calls invalidate every time, so the animation never
 * stops while the view is drawn.
 */
package com.obtazo.discover.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.obtazo.common.utils.UIUtils;
import com.obtazo.discover.R;

import java.util.Map;

public class TransWaitView extends View {
    private float maxRadius;
    private float minRadius;
    private float middleRadius;
    private int centerX;
    private int centerY;
    private Paint mPaint;
    private Map<Integer, Float> mRadius;
    private int loading;
    private float first, second, third;
    private boolean firstGrowing, secondGrowing, thirdGrowing;
    /**
     * The change in radius, in pixels, applied to each dot per frame.
     */
    private float animatorSpeed = 0.3f;

    public TransWaitView(Context context) {
        super(context);
    }

    public TransWaitView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        centerX = getWidth() / 2;
        int length = getWidth() / 6;
        centerY = getHeight() / 2;
        // The dot size is width / 6 unless that exceeds half the height. For example, at 270×90
        // this gives 45, so maxRadius is 45, minRadius 15, middleRadius 22.5, and the dots are
        // centered at x = 45, 135 and 225.
        if (length <= centerY) {
            length = getWidth() / 6;
        } else {
            length = centerY;
        }
        maxRadius = length;
        minRadius = length / 3f;
        middleRadius = length / 2f;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        int color = getContext().getResources().getColor(R.color.discover_wait_grey);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);

        first = minRadius;
        firstGrowing = true;

        second = middleRadius;
        secondGrowing = true;

        // The third dot starts at maxRadius. On the first frame the check at the top of onDraw
        // flips it to shrinking.
        third = maxRadius;
        thirdGrowing = true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Direction flips at either bound. A radius can overshoot a bound by up to one
        // animatorSpeed step before it turns back.
        if (first >= maxRadius)
            firstGrowing = false;
        if (second >= maxRadius)
            secondGrowing = false;
        if (third >= maxRadius)
            thirdGrowing = false;
        if (first <= minRadius)
            firstGrowing = true;
        if (second <= minRadius)
            secondGrowing = true;
        if (third <= minRadius)
            thirdGrowing = true;
        canvas.drawCircle(centerX - maxRadius * 2, centerY, first, mPaint);
        canvas.drawCircle(centerX, centerY, second, mPaint);
        canvas.drawCircle(centerX + maxRadius * 2, centerY, third, mPaint);
        first = firstGrowing ? first + animatorSpeed : first - animatorSpeed;
        second = secondGrowing ? second + animatorSpeed : second - animatorSpeed;
        third = thirdGrowing ? third + animatorSpeed : third - animatorSpeed;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass, so each relayout recomputes sizes and restarts all three
        // phases.
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        // Defaults to 90 dp wide when the width is not exact or is exactly 0, and 30 dp high when
        // the height is not exact.
        if (modeW != MeasureSpec.EXACTLY || width == 0) {
            width = (int) UIUtils.dp2px(getContext(), 90);
        }
        if (modeH != MeasureSpec.EXACTLY) {
            height = (int) UIUtils.dp2px(getContext(), 30);
        }
        setMeasuredDimension(width, height);

    }
}
