/*
 * Tests under Robolectric that WebActivity loads the URL from its intent into the WebView, loads a
 * fixed page when the intent has no URL, and shows or hides the toolbar according to the show-back
 * extra. Each test runs the activity through setup(), which takes it through create, start and
 * resume, so the page load and toolbar visibility are settled before the assertions run.
 */
package com.obtazo.uicommon.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.obtazo.AppTestRunner;
import com.obtazo.commonandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class WebActivityTest {
    /**
     * Both extras are always set here, and showBack is the only value that differs between
     * callers.
     */
    private WebActivity start(boolean showBack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.KEY_NOTIFICATION_URL, "http://127.0.0.1/help.html")
                .putExtra(WebActivity.KEY_SHOW_BACK, showBack);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheGivenPageWithABackToolbar() {
        WebActivity activity = start(true);
        WebView web = activity.findViewById(R.id.webView);
        // The shadow's last loaded URL is the latest one passed to loadUrl, so this checks that
        // the extra reached the WebView unchanged.
        assertEquals("http://127.0.0.1/help.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void opensTheVendorPageWhenNoPageIsGiven() {
        // The activity is built without an intent, so neither extra is present and it must fall
        // back to its default page.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("http://www.vendor.example", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void hidesTheToolbarWithoutBack() {
        assertEquals(View.GONE, start(false).findViewById(R.id.toolbar).getVisibility());
    }
}
