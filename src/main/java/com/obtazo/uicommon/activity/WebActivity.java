/*
 * Loads a single web page in a WebView inside a full-screen activity. The address comes from the
 * KEY_NOTIFICATION_URL extra, with a built-in default when the extra is missing, and JavaScript
 * and zoom controls are enabled. A progress dialog is created lazily and shown while loading is
 * below 100 percent, then dismissed. The back key first walks the WebView history, and the toolbar
 * is shown with a back arrow only when KEY_SHOW_BACK is true.
 */
package com.obtazo.uicommon.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.commonandroid.R;

public class WebActivity extends AppCompatActivity {

    public final static String KEY_NOTIFICATION_URL = "KEY_NOTIFICATION_URL";

    public final static String KEY_SHOW_BACK = "KEY_SHOW_BACK";
    private WebView mWebView;
    private String origUrl;
    private String source;
    private String target;
    private boolean isEvent = false;
    private ProgressDialog mProgressDialog;
    private boolean showBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        setContentView(R.layout.activity_web);
        // Default address, replaced only by a non-null KEY_NOTIFICATION_URL extra.
        origUrl = "http://www.vendor.example";
        if (getIntent() != null) {
            String url = getIntent().getStringExtra(KEY_NOTIFICATION_URL);
            if (url != null) {
                origUrl = url;
            }
            source = getIntent().getStringExtra("source");
            target = getIntent().getStringExtra("target");
            showBack = getIntent().getBooleanExtra(KEY_SHOW_BACK, false);
        }
        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl(origUrl);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // For example, progress 40 creates the dialog once and shows it, while progress
                // 100 dismisses it. Later page loads reuse the same dialog. It is indeterminate
                // and cannot be cancelled by the user, and exceptions from dismiss are swallowed.
                if (newProgress >= 100) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (mProgressDialog == null) {
                        mProgressDialog = ProgressDialog.show(WebActivity.this, "", "Please wait...", true, false);
                    }
                    if (!mProgressDialog.isShowing())
                        mProgressDialog.show();
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        // showBack is false unless the intent sets KEY_SHOW_BACK, so by default the toolbar is
        // hidden entirely.
        if (showBack) {
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.mipmap.common_nav_back);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the page has history, the key is consumed and the WebView goes back. Otherwise the
        // default handling runs, which normally closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed so its window is not left
        // attached to a finished activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
