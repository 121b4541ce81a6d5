/*
 * Draws a scan overlay: it dims everything outside a square frame, puts an L-shaped mark on each
 * frame corner, and moves a horizontal bar down inside the frame. Frame size and top margin start
 * from dp defaults and can be overridden by XML attributes or setters. The first onDraw builds the
 * frame rectangle and paint from the view width and keeps them, so margin and side-length changes
 * made after that are never applied. Each onDraw draws shadow, corners and bar in that order.
 * While the view is visible it then posts a delayed redraw, and this loop moves the bar by one bar
 * width per frame.
 */
package com.obtazo.qrcodelib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.obtazo.qrcodelib.R;

public class LaserView extends View {

    /**
     * Density-independent defaults, converted to pixels in init.
     */
    private static final int DEFAULT_FRAME_TOP_MARGIN_DP = 60;
    private static final int DEFAULT_FRAME_SIDE_LENGTH_DP = 200;

    /**
     * Pixel values, read by onDraw only while mFrameRect is still null.
     */
    private int mFrameTopMargin;
    private int mFrameSideLength;
    // 阴影
    private int mShadowColor = 0x88000000;
    // 四个顶角
    private int mCornerColor = 0xFF0099ff;
    // 激光的颜色,与四个顶角保持一致
    private int mLaserColor = 0xFF0099ff;
    // 激光长度相当于方框边长得占比
    private float mLaserLengthScale = 0.95f;
    // 激光的宽度
    private int mLaserWidth = 8;
    // 顶角的长度
    private int mCornerLength = 60;
    // 顶角的宽度
    private int mCornerWidth = 15;
    // 扫描移动的间隔,每次移动一个激光宽度
    private int mLaserMoveInterval = 10;

    /**
     * Distance in pixels from the frame top to the bar's top edge. It persists between frames and
     * is advanced and reset only in drawLaser.
     */
    private int mLaserTopOffset;

    /**
     * Both are created in the first onDraw, before any draw helper runs, because the helpers use
     * them without null checks.
     */
    private Paint mPaint;
    private Rect mFrameRect;


    public LaserView(Context context) {
        this(context, null);
    }

    public LaserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // 首先读取设置的参数,如果有,则重设值

        int defaultFrameTopMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_FRAME_TOP_MARGIN_DP, context.getResources().getDisplayMetrics());
        // The int cast truncates, so 200 dp at density 2.625 becomes 525 px.
        int defaultFrameSideLength = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_FRAME_SIDE_LENGTH_DP, context.getResources().getDisplayMetrics());

        mFrameTopMargin = defaultFrameTopMargin;
        mFrameSideLength = defaultFrameSideLength;

        // attrs is null when built with the one-argument constructor, and the pixel defaults then
        // stay.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LaserView);
            // getDimension returns the attribute converted to pixels, or the default when it is
            // absent.
            mFrameTopMargin = (int) typedArray.getDimension(R.styleable.LaserView_frameTopMargin, defaultFrameTopMargin);
            mFrameSideLength = (int) typedArray.getDimension(R.styleable.LaserView_frameSideLength, defaultFrameSideLength);
            typedArray.recycle();
        }

    }

    public void setShadowColor(int mShadowColor) {
        this.mShadowColor = mShadowColor;
    }

    public void setCornerColor(int mCornerColor) {
        this.mCornerColor = mCornerColor;
    }

    public void setLaserColor(int mLaserColor) {
        this.mLaserColor = mLaserColor;
    }

    /**
     * Takes effect only before the first onDraw, since the frame rectangle is cached there.
     */
    public void setFrameTopMargin(int mFrameTopMargin) {
        this.mFrameTopMargin = mFrameTopMargin;
    }

    public void setFrameSideLength(int mFrameSideLength) {
        this.mFrameSideLength = mFrameSideLength;
    }

    public void setLaserLengthScale(float mLaserLengthScale) {
        this.mLaserLengthScale = mLaserLengthScale;
    }

    public int getFrameSideLength() {
        return mFrameSideLength;
    }

    public int getFrameTopMargin() {
        return mFrameTopMargin;
    }

    public void setLaserWidth(int mLaserWidth) {
        this.mLaserWidth = mLaserWidth;
    }

    public void setCornerLength(int mCornerLength) {
        this.mCornerLength = mCornerLength;
    }

    public void setCornerWidth(int mCornerWidth) {
        this.mCornerWidth = mCornerWidth;
    }

    /**
     * Delay in milliseconds between redraws, so a smaller value makes the bar move faster.
     */
    public void setLaserMoveInterval(int mLaserMoveInterval) {
        this.mLaserMoveInterval = mLaserMoveInterval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The frame is centered horizontally: with width 1080 and side 600, left is 240, right
        // 840, top the margin, and bottom the margin plus 600.
        if (mFrameRect == null) {
            int width = getWidth();

            // The corner marks stick out mCornerWidth past each side, so the side shrinks to fit.
            // With width 600, side 600 and corner width 15, the side becomes 570 and the marks
            // span 0 to 600. getFrameSideLength then reports the reduced value.
            if (mFrameSideLength + mCornerWidth * 2 > width) {
                mFrameSideLength = width - mCornerWidth * 2;
            }

            // 扫描框的位置
            mFrameRect = new Rect(
                    (width - mFrameSideLength) / 2,
                    mFrameTopMargin,
                    (width - mFrameSideLength) / 2 + mFrameSideLength,
                    mFrameTopMargin + mFrameSideLength);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
        }


        // All three helpers share mPaint and each sets its own color first. The bar is drawn last,
        // so it lies over the rest.
        drawShadow(canvas, mFrameRect);
        drawCorner(canvas, mFrameRect);
        drawLaser(canvas, mFrameRect);

        // 只有可见的时候才刷新
        if (getVisibility() == View.VISIBLE) {
            // The next onDraw draws the bar one step lower and posts again. Once the view is not
            // visible no post is made, and the loop resumes only when onDraw runs again for
            // another reason.
            postInvalidateDelayed(mLaserMoveInterval, mFrameRect.left, mFrameRect.top, mFrameRect.right, mFrameRect.bottom);
        }

    }

    /**
     * 画方框以外的阴影
     *
     * @param canvas    画布
     * @param frameRect 预览区域
     */
    private void drawShadow(Canvas canvas, Rect frameRect) {
        // 先画阴影
        mPaint.setColor(mShadowColor);
        // 获取控件的宽和高
        int width = getWidth();      // 宽度
        int height = getHeight();    // 高度

        // 最上面的阴影
        canvas.drawRect(0, 0, width, frameRect.top, mPaint);
        // 其次是两个侧面的
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, mPaint);
        // The four bands cover the top and bottom across the full width, and the left and right
        // only between frame top and bottom. The frame interior is not painted, so the content
        // underneath shows through.
        canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, mPaint);
        // 最底部的阴影
        canvas.drawRect(0, frameRect.bottom, width, height, mPaint);
    }

    /**
     * Each corner is an L made of two rectangles. One is a horizontal bar mCornerLength long just
     * outside the frame edge, starting mCornerWidth beyond the side. The other is a vertical bar
     * mCornerWidth wide running along the side from the frame edge. With frame left 100, top 200,
     * width 15 and length 60, the top-left pieces are (85,185)-(145,200) and (85,200)-(100,245).
     */
    private void drawCorner(Canvas canvas, Rect frameRect) {
        // 画四个角
        mPaint.setColor(mCornerColor);
        //左上角
        canvas.drawRect(
                frameRect.left - mCornerWidth,
                frameRect.top - mCornerWidth,
                frameRect.left - mCornerWidth + mCornerLength,
                frameRect.top, mPaint);
        //右上角
        canvas.drawRect(
                frameRect.right + mCornerWidth - mCornerLength,
                frameRect.top - mCornerWidth,
                frameRect.right + mCornerWidth,
                frameRect.top,
                mPaint);

        //左下角
        canvas.drawRect(
                frameRect.left - mCornerWidth,
                frameRect.bottom,
                frameRect.left - mCornerWidth + mCornerLength,
                frameRect.bottom + mCornerWidth,
                mPaint);

        //右下角
        canvas.drawRect(
                frameRect.right + mCornerWidth - mCornerLength,
                frameRect.bottom,
                frameRect.right + mCornerWidth,
                frameRect.bottom + mCornerWidth,
                mPaint);

        //左上角
        canvas.drawRect(
                frameRect.left - mCornerWidth,
                frameRect.top,
                frameRect.left,
                frameRect.top - mCornerWidth + mCornerLength,
                mPaint);
        //右上角
        canvas.drawRect(
                frameRect.right,
                frameRect.top,
                frameRect.right + mCornerWidth,
                frameRect.top - mCornerWidth + mCornerLength,
                mPaint);

        //左下角
        canvas.drawRect(
                frameRect.left - mCornerWidth,
                frameRect.bottom + mCornerWidth - mCornerLength,
                frameRect.left,
                frameRect.bottom,
                mPaint);

        //右下角
        canvas.drawRect(
                frameRect.right,
                frameRect.bottom + mCornerWidth - mCornerLength,
                frameRect.right + mCornerWidth,
                frameRect.bottom,
                mPaint);
    }

    private void drawLaser(Canvas canvas, Rect frameRect) {

        // 仅仅在扫描框上方绘制
        canvas.save();
        canvas.clipRect(frameRect);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.restore();

        // 画激光线
        mPaint.setColor(mLaserColor);

        // Bar length is the frame width times the scale, truncated, and paddingLeft centers it.
        // Width 600 at 0.95 gives 570 with 15 px on each side.
        int paddingWidth = (int) (frameRect.width() * mLaserLengthScale);
        int paddingLeft = (frameRect.width() - paddingWidth) / 2;

        // The bar is drawn at the current offset, and the offset then moves down one bar width for
        // the next frame.
        canvas.drawRect(frameRect.left + paddingLeft, frameRect.top + mLaserTopOffset, frameRect.right - paddingLeft, frameRect.top + mLaserTopOffset + mLaserWidth, mPaint);
        mLaserTopOffset += mLaserWidth;

        // 如果剩余可以移动的距离小于0,则重置
        if (mLaserWidth + mLaserTopOffset > frameRect.height()) {
            // With height 600 and bar width 8, the last bar drawn spans 592 to 600. The offset
            // then becomes 600, and 8 + 600 > 600 resets it to the top.
            mLaserTopOffset = 0;
        }

    }
}
