/*
 * Composes a camera QR reader, a LaserView overlay and three text views from an inflated layout.
 * Optional frame attributes are forwarded to the LaserView, and the texts are then placed
 * vertically relative to that frame. Scanning start, stop and result delivery are passed straight
 * to the QRCodeReaderView. Text margins are computed once in init from the LaserView getters.
 * Later frame changes, including the width-based shrink the LaserView applies on its first draw,
 * do not move the texts.
 */
package com.obtazo.qrcodelib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.obtazo.qrcodelib.R;

public class ScanView extends FrameLayout {
    private QRCodeReaderView mCodeReaderView;
    private LaserView mLaserView;

    private TextView mTitle;
    private TextView mFirstContent;
    private TextView mSecondContent;

    public ScanView(Context context) {
        this(context, null, 0);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this as parent attaches the layout's children to this FrameLayout and
        // returns this, so root is the ScanView itself.
        View root = LayoutInflater.from(context).inflate(R.layout.view_scan, this);
        mCodeReaderView = root.findViewById(R.id.preview_view);
        mLaserView = root.findViewById(R.id.laser_view);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScanView);
            // -1 marks an absent attribute, so any negative result leaves the LaserView's own
            // values untouched. An explicit 0 is still applied.
            float frameTopMargin = typedArray.getDimension(R.styleable.ScanView_laserFrameTopMargin, -1);
            float frameSideLength = typedArray.getDimension(R.styleable.ScanView_laserFrameSideLength, -1);

            if (frameTopMargin >= 0) {
                mLaserView.setFrameTopMargin((int) frameTopMargin);
            }

            if (frameSideLength >= 0) {
                mLaserView.setFrameSideLength((int) frameSideLength);
            }

            typedArray.recycle();
        }

        mTitle = root.findViewById(R.id.title);

        FrameLayout.LayoutParams titleLayoutParams = (FrameLayout.LayoutParams) mTitle.getLayoutParams();
        // COMPLEX_UNIT_PX returns the value unchanged, so this subtracts a fixed 20 pixels that is
        // not density-scaled. The halving is integer division first: a margin of 181 gives 90 - 20
        // = 70.
        titleLayoutParams.setMargins(0,
                (int) (mLaserView.getFrameTopMargin() / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20, getResources().getDisplayMetrics())),
                0,
                0);
        mTitle.setLayoutParams(titleLayoutParams);

        mFirstContent = root.findViewById(R.id.first_content);

        FrameLayout.LayoutParams firstContentLayoutParams = (FrameLayout.LayoutParams) mFirstContent.getLayoutParams();
        // Places the first text 80 px below the frame bottom: margin 180 and side 600 give 860.
        firstContentLayoutParams.setMargins(0,
                (int) (mLaserView.getFrameTopMargin() + mLaserView.getFrameSideLength() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 80, getResources().getDisplayMetrics())),
                0,
                0);
        mFirstContent.setLayoutParams(firstContentLayoutParams);

        mSecondContent = root.findViewById(R.id.second_content);
        FrameLayout.LayoutParams secondContentLayoutParams = (FrameLayout.LayoutParams) mSecondContent.getLayoutParams();
        // Same base as the first text but 200 px below the frame: 980 with margin 180 and side
        // 600.
        secondContentLayoutParams.setMargins(0,
                (int) (mLaserView.getFrameTopMargin() + mLaserView.getFrameSideLength() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 200, getResources().getDisplayMetrics())),
                0,
                0);
        mSecondContent.setLayoutParams(secondContentLayoutParams);
    }

    /**
     * Decoded results reach this listener from the reader view. The ScanView itself keeps no
     * result state.
     */
    public void setOnQRCodeReadListener(QRCodeReaderView.OnQRCodeReadListener onQRCodeReadListener) {
        mCodeReaderView.setOnQRCodeReadListener(onQRCodeReadListener);
    }

    public void startScan() {
        mCodeReaderView.startCamera();
    }

    public void stopScan() {
        mCodeReaderView.stopCamera();
    }

    /**
     * Exposes the inner views so callers can restyle them or set text after construction.
     */
    public QRCodeReaderView getCodeReaderView() {
        return mCodeReaderView;
    }

    public LaserView getLaserView() {
        return mLaserView;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public TextView getFirstContent() {
        return mFirstContent;
    }

    public TextView getSecondContent() {
        return mSecondContent;
    }
}
