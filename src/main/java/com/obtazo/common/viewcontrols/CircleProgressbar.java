/*
 * Draws a circular progress ring and centres a bold percentage number, a "%" unit and an optional
 * prompt line in it. The constructors pass styled attributes to init, and setPaint then builds the
 * paints and caches the text line heights that the draw helpers use to stack the number and prompt
 * vertically. onMeasure stores width and height, and onDraw derives the ring radius from them on
 * every frame. setPercent animates mPercent toward a new value and redraws at each step, while
 * setNoAnimationPercent jumps straight to the value.
 */
package com.obtazo.common.viewcontrols;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.databinding.ObservableField;

import com.obtazo.common.R;
import com.obtazo.common.utils.UIUtils;

public class CircleProgressbar extends View
{
    public CircleProgressbar(Context context)
    {
        super(context);
        init(context, null);
    }

    public CircleProgressbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleProgressbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private float ringWidth;
    private int textColor;
    private int progressColor;
    private int progressBackgroundColor;
    private float promptTextSize;
    private float percentTextSize;
    private float unitTextSize;
    private String prompt = null;
    private int mPercent;
    private ProgressDirectionType directionType;
    private UnitPositionType unitPositionType;

    private float purePercentTextSize = 0;
    private float purePromptTextSize = 0;

    private static final String UNIT = "%";

    /**
     * When attrs is null, as with the one-argument constructor, no attribute is read, so sizes and
     * colours keep their Java default of 0 and both type enums stay null. With a null
     * directionType, drawProgress sweeps clockwise, and with a null unitPositionType,
     * unitPositionY keeps its previous value, initially 0.
     */
    private void init(Context context, AttributeSet attrs)
    {
        isHardwareAccelerated();
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.common_circle_progressbar);

            CharSequence s = a.getText(R.styleable.common_circle_progressbar_common_prompt);
            if (s != null && s.length() > 0)//获取提示语
            {
                prompt = s.toString();
            }
            // Both attributes default to 1, which maps to a top unit position and a clockwise
            // sweep.
            unitPositionType = UnitPositionType.getType(a.getInteger(R.styleable.common_circle_progressbar_common_unitPosition, 1));
            directionType = ProgressDirectionType.getType(a.getInteger(R.styleable.common_circle_progressbar_common_direction, 1));

            int colorStandard = getResources().getColor(R.color.common_attention_bg_yellow);

            textColor = a.getColor(R.styleable.common_circle_progressbar_common_textColor, colorStandard);

            progressColor = a.getColor(R.styleable.common_circle_progressbar_common_progressColor, colorStandard);

            mPercent = a.getInteger(R.styleable.common_circle_progressbar_common_percent, 0);

            // Each default size is given in dp and converted to pixels: 5 for the ring, 13 for the
            // prompt and percent text, and 8 for the unit.
            ringWidth = a.getDimension(R.styleable.common_circle_progressbar_common_ringWidth, UIUtils.dp2px(context, 5.0f));
            progressBackgroundColor = a.getColor(R.styleable.common_circle_progressbar_common_progressBackgroundColor,
                    getResources().getColor(R.color.common_gray));

            promptTextSize = a.getDimension(R.styleable.common_circle_progressbar_common_promptTextSize, UIUtils.dp2px(context, 13.0f));

            percentTextSize = a.getDimension(R.styleable.common_circle_progressbar_common_progressTextSize, UIUtils.dp2px(context, 13.0f));

            unitTextSize = a.getDimension(R.styleable.common_circle_progressbar_common_progressUnitTextSize, UIUtils.dp2px(context, 8.0f));

            a.recycle();
        }
        setPaint();
    }

    enum ProgressDirectionType
    {
        clockwise, //顺时针
        anticlockwise;//逆时针

        /**
         * Maps 1 to clockwise and 2 to anticlockwise; any other value, including 0, falls back to
         * clockwise.
         */
        public static ProgressDirectionType getType(int index)
        {
            switch (index)
            {

                case 1:
                {
                    return clockwise;
                }
                case 2:
                {
                    return anticlockwise;
                }
                default:
                {
                    return clockwise;
                }

            }
        }
    }

    enum UnitPositionType
    {
        top, center, bottom;

        public static UnitPositionType getType(int index)
        {
            switch (index)
            {
                // The default label shares the top branch, so any value other than 2 or 3 yields
                // top.
                default:
                case 1:
                    return top;
                case 2:
                    return center;
                case 3:
                    return bottom;
            }
        }
    }


    /**
     * paint is shared by the ring, the progress arc and the unit text, so each draw method sets
     * colour, style and size before use rather than relying on what the previous call left.
     */
    private Paint paint;
    private Paint percentTextPaint;
    private Paint promptTextPaint;

    private void setPaint()
    {
        paint = new Paint();
        paint.setAntiAlias(true);

        percentTextPaint = new Paint();
        percentTextPaint.setAntiAlias(true);
        percentTextPaint.setColor(textColor);
        percentTextPaint.setTextSize(percentTextSize);
        percentTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        percentTextPaint.setStyle(Paint.Style.FILL);

        Paint.FontMetrics fontMetrics = percentTextPaint.getFontMetrics();
        // Full line height, with ascent negative, is used instead of the nominal text size for
        // vertical centring; for example, ascent -37 and descent 10 give 47.
        purePercentTextSize = fontMetrics.descent - fontMetrics.ascent;
        // Without a prompt, purePromptTextSize stays 0 and promptTextPaint stays null, so the
        // layout formulas centre the number alone.
        if (!TextUtils.isEmpty(prompt))
        {//无提示语promptTextPaint为空，
            // 在其他区域使用勿直接引用

            promptTextPaint = new Paint();
            promptTextPaint.setAntiAlias(true);

            promptTextPaint.setColor(textColor);
            promptTextPaint.setTextSize(promptTextSize);
            promptTextPaint.setTypeface(Typeface.DEFAULT);
            promptTextPaint.setStyle(Paint.Style.FILL);

            Paint.FontMetrics promptFontMetrics = promptTextPaint.getFontMetrics();
            purePromptTextSize = promptFontMetrics.descent - promptFontMetrics.ascent;
        }
    }


    private int width, height;
    private float radius;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The stroke is centred on the path, so half the ring width is subtracted to keep it
        // inside the view; for example, width 300 and ringWidth 15 give radius 142.5. Only the
        // width sets the radius.
        radius = width / 2 - ringWidth / 2;
        // Order matters: the ring goes first and the arc is painted over it. drawProgressText must
        // precede drawProgressUnitText because it sets percentTextWidth, which the unit position
        // uses.
        drawProgressBackground(canvas, width / 2, height / 2);
        drawProgress(canvas, width / 2, height / 2);
        drawProgressText(canvas, width / 2, height / 2);
        drawProgressUnitText(canvas, width / 2, height / 2);
        drawProgressPromptText(canvas, width / 2, height / 2);
    }

    private float unitPositionY;

    private void drawProgressUnitText(Canvas canvas, int x, int y)
    {
        paint.setColor(textColor);
        paint.setTextSize(unitTextSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // unitPositionY is an upward offset of the unit baseline from the centre y. With number
        // height 40, prompt height 20 and unit height 12: top gives 60/2-12=18, center gives
        // 60/4-6=9, and bottom gives 0.
        if (unitPositionType == UnitPositionType.top)
        {
            unitPositionY = (purePercentTextSize + purePromptTextSize) / 2 -
                    (fontMetrics.descent - fontMetrics.ascent);
        }
        else if (unitPositionType == UnitPositionType.center)
        {
            unitPositionY = (purePercentTextSize + purePromptTextSize) / 4 -
                    (fontMetrics.descent - fontMetrics.ascent) / 2;
        }
        else if (unitPositionType == UnitPositionType.bottom)
        {
            unitPositionY = 0;
        }
        // The unit starts at the right edge of the centred number.
        canvas.drawText(UNIT, x + percentTextWidth / 2, y - unitPositionY, paint);
    }

    private float percentTextWidth;

    private void drawProgressText(Canvas canvas, int x, int y)
    {
        String string = String.valueOf(getPercent());

        // Stored in a field so drawProgressUnitText can place the unit after the number.
        percentTextWidth = percentTextPaint.measureText(string);


        if (string.equalsIgnoreCase("100"))
        {
            Log.i("", "");
        }

        // The number is centred on x. Its baseline is y + size - (both line heights)/2 + (size -
        // line height); for example, y=150, size 40, line height 47 and prompt height 20 give
        // 150+40-33.5-7=149.5.
        canvas.drawText(string,
                x - percentTextWidth / 2,
                y + percentTextSize - (purePromptTextSize + purePercentTextSize) / 2 + (percentTextSize - purePercentTextSize), percentTextPaint);
    }

    private void drawProgressPromptText(Canvas canvas, int x, int y)
    {
        // Both checks are needed because promptTextPaint is created only when a prompt exists.
        if (TextUtils.isEmpty(prompt) || promptTextPaint == null)
            return;

        float promptTextWidth = promptTextPaint.measureText(prompt);

        // The baseline shares its first terms with the number's but adds the prompt's line height,
        // which places the prompt beneath the number.
        canvas.drawText(
                prompt,
                x - promptTextWidth / 2,
                y + percentTextSize - (purePercentTextSize + purePromptTextSize) / 2 + purePromptTextSize,
                promptTextPaint);
    }

    private void drawProgressBackground(Canvas canvas, int x, int y)
    {
        paint.setColor(progressBackgroundColor);
        paint.setStrokeWidth(ringWidth); //设置圆环的宽度
        paint.setStyle(Paint.Style.STROKE); //空心
        paint.setStrokeCap(Paint.Cap.SQUARE);
        canvas.drawArc(new RectF(x - radius, y - radius, x + radius,
                y + radius), 0, 360, false, paint);
    }

    private void drawProgress(Canvas canvas, int x, int y)
    {
        paint.setColor(progressBackgroundColor);
        paint.setStrokeWidth(ringWidth);  //设置圆环的宽度
        paint.setStyle(Paint.Style.STROKE);  //空心
        paint.setStrokeCap(Paint.Cap.SQUARE);

        RectF oval = new RectF(x - radius, y - radius, x + radius, y + radius);     //用于定义的圆弧的形状和大小的界限

        // Sweep is ±360 scaled by the percent; for example, 25 gives 90 degrees clockwise or -90
        // anticlockwise.
        float sweepAngle = (float) ((directionType == ProgressDirectionType.anticlockwise ? -360 : 360) * mPercent / 100.0);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setColor(progressColor);
        // A start angle of 270 is twelve o'clock on the canvas, where 0 is three o'clock and
        // positive angles run clockwise.
        canvas.drawArc(oval, 270, sweepAngle, false, paint);
    }

    // 测量view的大小
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mw = MeasureSpec.getSize(widthMeasureSpec);
        int modew = MeasureSpec.getMode(widthMeasureSpec);
        int mh = MeasureSpec.getSize(heightMeasureSpec);
        int modeh = MeasureSpec.getMode(heightMeasureSpec);

        // Only EXACTLY uses the given size; AT_MOST and UNSPECIFIED fall back to 100dp, whatever
        // space is available. The stored width and height drive onDraw.
        if (modew == MeasureSpec.EXACTLY)
        {
            width = mw;
        }
        else
        {
            width = (int) UIUtils.dp2px(getContext(), 100);
        }
        if (modeh == MeasureSpec.EXACTLY)
        {
            height = mh;
        }
        else
        {
            height = (int) UIUtils.dp2px(getContext(), 100);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

    }

    public int getPercent()
    {
        return mPercent;
    }

    private ValueAnimator progressAnimator;

    /**
     * Any running animation is cancelled first so two animators never write mPercent at once. The
     * field must hold a non-null value, since comparing it with 0 unboxes it.
     */
    public void setPercent(ObservableField<Integer> percent)
    {
        if (progressAnimator != null)
        {
            progressAnimator.cancel();
        }
        // A target of 0 is applied at once without animation.
        if (percent.get() == 0)
        {
            mPercent = 0;
            invalidate();
            return;
        }

        // The animation starts from the current mPercent, but its duration is target × 10 ms, so
        // it depends on the target rather than the distance: 90→100 still takes 1000 ms.
        progressAnimator = ValueAnimator.ofInt(mPercent, percent.get());
        progressAnimator.setDuration(percent.get() * 10);   // 1 second from 0 to 100
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Each frame stores the animated integer and requests a redraw.
                mPercent = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        progressAnimator.start();
    }

    /**
     * The value is drawn as given, without range checks, and a running setPercent animation is not
     * cancelled, so its next frame replaces this value.
     */
    public void setNoAnimationPercent(ObservableField<Integer> percent)
    {
        mPercent = percent.get();
        invalidate();
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

    }
}
