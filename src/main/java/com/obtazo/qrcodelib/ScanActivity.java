package com.obtazo.qrcodelib;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.obtazo.qrcodelib.view.ScanView;

/**
 * Scans a QR code with the camera and returns its text as the extra "result" (RESULT_OK); back
 * returns RESULT_CANCELED. The caller holds the CAMERA permission.
 */
public class ScanActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {
    public static final String EXTRA_RESULT = "result";

    private ScanView mScanView;
    private boolean mRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcodelib_activity_scan);
        mScanView = findViewById(R.id.scan_view);
        mScanView.setOnQRCodeReadListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScanView.startScan();
    }

    @Override
    protected void onPause() {
        mScanView.stopScan();
        super.onPause();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The reader goes on decoding frames; the first code read is the answer.
        if (mRead) {
            return;
        }
        mRead = true;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        finish();
    }
}
