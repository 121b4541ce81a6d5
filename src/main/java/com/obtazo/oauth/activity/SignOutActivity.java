package com.obtazo.oauth.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.oauth.OAuthListener;
import com.obtazo.oauth.OAuthManager;
import com.obtazo.oauth.services.impl.ServiceSettings;

/**
 * The account server's sign-out page in a web view. When it sends the browser back to the app's
 * redirect address, the listener hears of the sign-out (type 3) and the screen closes.
 */
public class SignOutActivity extends AppCompatActivity {
    private String mRedirect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String encodedRedirect = getIntent().getStringExtra("redirect_uri");
        mRedirect = Uri.decode(encodedRedirect);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mRedirect != null && url.startsWith(mRedirect)) {
                    OAuthListener listener = OAuthManager.getInstance().getOAuthListener();
                    if (listener != null) {
                        listener.onComplete(3, null);
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(ServiceSettings.getBaseUrl() + "oauth/logout?client_id="
                + getIntent().getStringExtra("client_id") + "&redirect_uri=" + encodedRedirect);
    }
}
