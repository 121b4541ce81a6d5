/*
 * Help screen for when no device is found: it opens dialogs that guide the user through scanning
 * or showing a QR code, opens the WebDAV screen for computers, opens a language-matched help page
 * in a browser and opens feedback. Each click handler is public and takes the clicked View.
 */
package com.obtazo.transfer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.obtazo.android.kwiksync.activity.WebDavActivity;
import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.common.utils.FeedbackUtils;
import com.obtazo.transfer.R;
import com.obtazo.transfer.dialog.AdviceScanQRCodeDialog;
import com.obtazo.transfer.dialog.AdviceShowQRCodeDialog;

import java.util.Locale;

public class NoDeviceHelpActivity extends ToolbarActivity {

    /**
     * Request code and extra key that MainActivity.onActivityResult reads to decide whether to
     * start the QR scanner.
     */
    public static final int HELP_SCAN_QRCODE_REQUEST_CODE = 102;
    public static String IS_NEED_SCAN_QRCODE = "com.obtazo.Extra.isNeedScanQrCode";
    private static String HELP_CENTER_DE = "https://help.example/?p=27588&lang=de";
    private static String HELP_CENTER_EN = "https://help.example/?p=26786";
    /**
     * Guards onToWindowsMACClick against opening the WebDAV screen twice in quick succession.
     */
    private boolean doublePressedOnce = false;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setToolbarTitle(getString(R.string.app_no_device_available));
        setContentLayout(R.layout.activity_no_device_help);
    }

    @Override
    protected void process() {

    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
    }

    @Override
    protected void initData() {

    }

    public void onToAndroidClick(View view) {

        AdviceScanQRCodeDialog scanQRCodeDialog = new AdviceScanQRCodeDialog();
        scanQRCodeDialog.show(getSupportFragmentManager(), null);
    }

    public void onToIOSClick(View view) {
        AdviceShowQRCodeDialog adviceShowQRCodeDialog = new AdviceShowQRCodeDialog();
        adviceShowQRCodeDialog.show(getSupportFragmentManager(), null);

    }

    public void onToWindowsMACClick(View view) {
        // Ignore repeated clicks within one second
        if (!doublePressedOnce) {
            startActivity(new Intent(this, WebDavActivity.class));
        }
        doublePressedOnce = true;

        new Handler().postDelayed(() -> doublePressedOnce = false, 1000);
    }

    public void onHelpCenterClick(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Locale mCurrentLocale = Locale.getDefault();
        // Only the language is compared, so any German-language locale, whatever its country, gets
        // the German page and every other language gets the English one.
        if (isEqual(mCurrentLocale, Locale.GERMANY)) {
            intent.setData(Uri.parse(HELP_CENTER_DE));
        } else {
            intent.setData(Uri.parse(HELP_CENTER_EN));
        }
        startActivity(intent);

    }
    private boolean isEqual(Locale l1, Locale l2) {
        // Returns false when either locale is null.
        if (l1 == null || l2 == null) return false;
        return l1.getLanguage().equals(l2.getLanguage());
    }


    public void onSendReportClick(View view) {
        FeedbackUtils.openFeedback(this);
    }
}
