package com.obtazo.oauth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.obtazo.AppTestRunner;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.oauth.AccountApplication;
import com.obtazo.oauth.NeroOAuth;
import com.obtazo.common.utils.CommonUtil;
import com.obtazo.oauth.OAuthManager;
import com.obtazo.transfer.R;
import com.obtazo.transfer.activity.AccountActivity;
import com.obtazo.oauth.services.impl.ServiceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in through the account server's page and signing out, against a stand-in account server
 * on 127.0.0.1.
 */
@RunWith(AppTestRunner.class)
public class OAuthActivityTest {
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The body is read once here and used only by the token check.
                String body = request.getBody().readUtf8();
                // As the account server does, the code is traded only with the sign-in's redirect URI.
                if (path.startsWith("/oauth/token") && body.contains("abc") && body.contains("neroWiFiTransfer://oauthCallback")) {
                    return json("{\"access_token\":\"tok\",\"refresh_token\":\"ref\",\"expires_in\":3600}");
                }
                // User info only for the access token issued above.
                if (path.startsWith("/api/user/info") && "Bearer tok".equals(request.getHeader("Authorization"))) {
                    return json("{\"code\":0,\"message\":\"\",\"result\":{\"user_id\":\"7\",\"user_name\":\"Ann\",\"email\":\"ann@example.org\"}}");
                }
                if (path.startsWith("/api/limitations") && "Bearer tok".equals(request.getHeader("Authorization"))) {
                    // the limitations come encrypted with this app's registration and the nonce
                    Context app = RuntimeEnvironment.getApplication();
                    String id = app.getString(R.string.oauth_client_id);
                    // Key: MD5 of client secret, client id and the request's nonce; IV: the first
                    // 16 characters of the MD5 of that key.
                    String key = CommonUtil.string2MD5(app.getString(R.string.oauth_client_secret) + id
                            + request.getRequestUrl().queryParameter("nonce"));
                    String limits = OAuthManager.encrypt("{\"func_values\":{\"remove_ads\":{\"value\":true}}}",
                            key.getBytes(), CommonUtil.string2MD5(key).substring(0, 16));
                    // A wrong client id falls through to the 404 below, as the path is not logout.
                    if (id.equals(request.getRequestUrl().queryParameter("client_id"))) {
                        return json("{\"code\":0,\"message\":\"\",\"result\":\"" + limits + "\"}");
                    }
                }
                if (path.startsWith("/oauth/logout")) {
                    return new MockResponse().setResponseCode(200);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 picks a free port on the loopback address.
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
        // Every account API call in these tests goes to this server.
        ServiceSettings.setBaseUrl(mServer.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Polls every 20 ms for up to 10 seconds until the activity is finishing, running the main
     * looper each round so results posted to it arrive.
     */
    private static void waitFor(AppCompatActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signInKeepsTheAccountAndSignOutDropsIt() throws Exception {
        // the main screen's menu follows whether ads are needed
        Observer<Boolean> menu = need -> { };
        ExternalADManager.getInstance().getNeedShowAD().observeForever(menu);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSignIn).performClick();
        // The sign-in click starts OAuthActivity; its intent builds the page.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        OAuthActivity page = Robolectric.buildActivity(OAuthActivity.class, signIn).setup().get();
        WebView webView = findWebView(page);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The authorize URL carries the client id followed by another parameter and asks for the
        // S256 PKCE method.
        assertTrue(url.contains("client_id=" + login.getString(R.string.oauth_client_id) + "&"));
        assertTrue(url.contains("code_challenge_method=S256"));

        // The page sends the browser back to the app with the code.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "neroWiFiTransfer://oauthCallback?code=abc"));
        waitFor(page);

        assertTrue(page.isFinishing());
        assertTrue(login.isFinishing());
        // Name, email and refresh token come from the token and user info replies; remove ads
        // comes from the decrypted limitations.
        AccountApplication account = AccountApplication.getInstance();
        assertTrue(account.isLogin());
        assertEquals("Ann", account.getAccountName());
        assertEquals("ann@example.org", account.getEmail());
        assertEquals("ref", account.getRefreshToken());
        assertTrue(account.isRemoveAds());
        // With ads removed, the ad flag is false.
        assertFalse(ExternalADManager.getInstance().needShowAD());
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.toggleStatus).findViewById(R.id.txtHint);
        // The account screen shows the pro label.
        assertEquals(screen.getString(R.string.common_pro), status.getText().toString());

        // Logout runs in the background; the loop waits up to 10 seconds for the account to drop.
        NeroOAuth.getInstance().logout();
        long end = System.currentTimeMillis() + 10000;
        while (account.isLogin() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(account.isLogin());
        // The refresh token becomes an empty string, not null.
        assertEquals("", account.getRefreshToken());
        assertFalse(account.isRemoveAds());
        ExternalADManager.getInstance().getNeedShowAD().removeObserver(menu);
        // At least four requests: token, user info, limitations and logout.
        assertTrue(mServer.getRequestCount() >= 4);
    }

    @Test
    public void webSignOutClearsTheAccount() throws Exception {
        AccountApplication account = AccountApplication.getInstance();
        // Only the access token is set; no sign-in runs before the web sign-out.
        account.setAccessToken("tok");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NeroOAuth.getInstance().logoutWeb(host);
        Intent signOut = shadowOf(host).getNextStartedActivity();
        SignOutActivity page = Robolectric.buildActivity(SignOutActivity.class, signOut).setup().get();
        WebView webView = findWebView(page);
        // The sign-out page loads the server's /oauth/logout URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(mServer.url("/oauth/logout").toString()));
        // The callback ends the sign-out page right away, with no waiting.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "neroWiFiTransfer://oauthCallback");
        assertTrue(page.isFinishing());
        assertFalse(account.isLogin());
    }

    /**
     * The WebView is the first child of the activity's content view.
     */
    private static WebView findWebView(AppCompatActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }
}
