/*
 * Calls BrowserDataService through the Rpc helper and checks three things. The bookmark reply must
 * carry a BrowserBookmarkArray and the visited-url reply a BrowserSearchArray. A posted string
 * must be handed to a chooser whose inner intent carries it as EXTRA_TEXT.
 */
package com.obtazo.android.neroconnect.services.browserdataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class BrowserDataServiceTest {
    @Test
    public void bookmarksSearchesAndSharedText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rpc rpc = new Rpc(app, new BrowserDataService(app));

        Rpc.Reply bookmarks = rpc.get("/BrowserDataService/getAllBookmarks");
        assertEquals(bookmarks.text(), 200, bookmarks.status);
        assertTrue(bookmarks.text(), bookmarks.text().contains("BrowserBookmarkArray"));
        Rpc.Reply searches = rpc.get("/BrowserDataService/getAllVisitedUrls");
        assertTrue(searches.text(), searches.text().contains("BrowserSearchArray"));

        assertEquals(200, rpc.post("/BrowserDataService/sendString?string=hello", null, null).status);
        // The started activity is a chooser, and the share intent it offers sits in the chooser's
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
