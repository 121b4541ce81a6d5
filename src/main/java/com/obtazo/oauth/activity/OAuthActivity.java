/*
 * Signs in through the account server's page in a web view, using PKCE. The intent supplies the
 * host, the query values and the code_verifier. When the page navigates to an address that starts
 * with the decoded redirect_uri, the navigation is stopped and that URL goes with the verifier to
 * OAuthManager.processAccessToken. If the result holds an access token, the tokens and user data
 * are stored on AccountApplication. The screen closes on every outcome.
 */
package com.obtazo.oauth.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.oauth.AccountApplication;
import com.obtazo.oauth.OAuthListener;
import com.obtazo.oauth.OAuthManager;

import java.util.HashMap;

/**
 * The sign-in page of the account server in a web view. When the page sends the browser to the
 * app's redirect address, the code it carries is traded for the tokens and the user's data, which
 * are kept as the signed-in account; then the screen closes.
 */
public class OAuthActivity extends AppCompatActivity {
    /**
     * Order of the query parameters; each value is read from the intent extra of the same name.
     */
    private static final String[] QUERY_EXTRAS = {"response_type", "client_id", "scope", "redirect_uri",
            "code_challenge", "code_challenge_method"};

    private WebView mWebView;
    private String mRedirect;
    private String mCodeVerifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        // Decoded for comparison with the URLs the web view navigates to; the query itself uses
        // the encoded extra.
        mRedirect = Uri.decode(getIntent().getStringExtra("redirect_uri"));
        // The secret behind code_challenge; it stays out of the URL and is sent only in the
        // code-for-token exchange.
        mCodeVerifier = getIntent().getStringExtra("code_verifier");

        // redirect_uri is already encoded, so the query is put together as it is.
        StringBuilder url = new StringBuilder(getIntent().getStringExtra("host"));
        // '?' before the first pair and '&' before every later one, giving
        // host?response_type=…&client_id=…&…&code_challenge_method=….
        char separator = '?';
        for (String key : QUERY_EXTRAS) {
            url.append(separator).append(key).append('=').append(getIntent().getStringExtra(key));
            separator = '&';
        }
        // Scripts are enabled because the server's sign-in page is run in this web view.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix match, so the redirect address with its code query still matches.
                // Returning true keeps the web view from loading the redirect address.
                if (mRedirect != null && url.startsWith(mRedirect)) {
                    onRedirect(url);
                    return true;
                }
                return false;
            }
        });
        mWebView.loadUrl(url.toString());
    }

    private void onRedirect(String url) {
        OAuthManager.getInstance().processAccessToken(url, mCodeVerifier, new OAuthListener() {
            @Override
            public void onComplete(int type, HashMap<String, String> result) {
                AccountApplication account = AccountApplication.getInstance();
                // Without an access token nothing is stored and the earlier account data stays,
                // but the screen still closes.
                if (result.get("access_token") != null) {
                    account.setRefreshToken(result.get("refresh_token"));
                    account.setUserId(result.get("user_id"));
                    account.setAccountName(result.get("user_name"));
                    account.setEmail(result.get("email"));
                    account.setRemoveAds("true".equals(result.get("remove_ads")));
                    account.setAccessToken(result.get("access_token"));
                }
                // The activity closes on completion, error and cancel alike.
                finish();
            }

            @Override
            public void onError(int type, Throwable throwable) {
                finish();
            }

            @Override
            public void onCancel(int type) {
                finish();
            }

            @Override
            public void onStart() {
            }
        });
    }
}
