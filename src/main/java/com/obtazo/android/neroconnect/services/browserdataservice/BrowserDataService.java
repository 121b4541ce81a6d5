/*
 * Wraps the platform Browser provider helpers as RPC web methods: mutating calls such as clearing
 * history or saving bookmarks are POST methods, and the two list methods copy bookmark and history
 * cursor rows into arrays of plain objects for serialization. Every call goes through the Context
 * or ContentResolver captured at construction, and no other state is kept.
 */
package com.obtazo.android.neroconnect.services.browserdataservice;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;

import com.obtazo.android.neroconnect.services.ssdpservice.SsdpService;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;

import java.util.logging.Logger;

@WebService
public class BrowserDataService extends RPCService {

	public static Logger log = Logger.getLogger(SsdpService.class
			.getSimpleName());

	protected final Context mContext;

	protected final ContentResolver mContentResolver;

	public BrowserDataService(Context context) {
		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	@Override
	public void onRegister() {

	}

	@Override
	public void onUnregister() {

	}

	/**
	 * Each POST method here forwards its parameters unchanged to the matching static Browser call
	 * and returns nothing.
	 */
	@WebMethod(method = WebMethod.Method.POST)
	public void addSearchUrl(@WebParam(name = "search") String search) {
		Browser.addSearchUrl(mContentResolver, search);
	}

	@WebMethod()
	public boolean canClearHistory() {
		return Browser.canClearHistory(mContentResolver);
	}

	@WebMethod(method = WebMethod.Method.POST)
	public void clearHistory() {
		Browser.clearHistory(mContentResolver);
	}

	@WebMethod(method = WebMethod.Method.POST)
	public void clearSearches() {
		Browser.clearSearches(mContentResolver);
	}

	@WebMethod(method = WebMethod.Method.POST)
	public void deleteFromHistory(@WebParam(name = "url") String url) {
		Browser.deleteFromHistory(mContentResolver, url);
	}

	@WebMethod(method = WebMethod.Method.POST)
	public void deleteHistoryTimeFrame(@WebParam(name = "begin") long begin,
			@WebParam(name = "end") long end) {
		Browser.deleteHistoryTimeFrame(mContentResolver, begin, end);
	}

	@WebMethod()
	@XmlRootElement(name = "BrowserBookmarkArray", namespace = "urn:android.obtazo.com:xsd")
	public BrowserBookmark[] getAllBookmarks() {

		// Column indices are resolved once before iterating; getColumnIndex returns -1 for a
		// column the cursor lacks, and the checks below then leave that field null instead of
		// failing.
		Cursor bookmarkCursor = Browser.getAllBookmarks(mContentResolver);

		final int bookmarkIdx = bookmarkCursor.getColumnIndex("bookmark");
		final int createdIdx = bookmarkCursor.getColumnIndex("created");
		final int dateIdx = bookmarkCursor.getColumnIndex("date");
		final int faviconIdx = bookmarkCursor.getColumnIndex("favicon");
		final int titleIdx = bookmarkCursor.getColumnIndex("title");
		final int urlIdx = bookmarkCursor.getColumnIndex("url");
		final int visitsIdx = bookmarkCursor.getColumnIndex("visits");

		// The array is sized from getCount and index advances once per row, so every slot is
		// filled; an empty cursor makes moveToFirst return false and yields a zero-length array.
		BrowserBookmark[] result = new BrowserBookmark[bookmarkCursor
				.getCount()];

		int index = 0;

		if (bookmarkCursor.moveToFirst()) {
			do {
				BrowserBookmark bookmark = new BrowserBookmark();

				if (bookmarkIdx >= 0) {
					bookmark.bookmark = bookmarkCursor.getString(bookmarkIdx);
				}

				if (createdIdx >= 0) {
					bookmark.created = bookmarkCursor.getString(createdIdx);
				}

				if (dateIdx >= 0) {
					bookmark.date = bookmarkCursor.getString(dateIdx);
				}

				if (faviconIdx >= 0) {
					bookmark.favicon = bookmarkCursor.getString(faviconIdx);
				}

				if (titleIdx >= 0) {
					bookmark.title = bookmarkCursor.getString(titleIdx);
				}

				if (urlIdx >= 0) {
					bookmark.url = bookmarkCursor.getString(urlIdx);
				}

				if (visitsIdx >= 0) {
					bookmark.visits = bookmarkCursor.getString(visitsIdx);
				}

				result[index++] = bookmark;

			} while (bookmarkCursor.moveToNext());
		}

		// Closed after all rows are copied; the returned objects hold only strings, so they no
		// longer need the cursor.
		bookmarkCursor.close();

		return result;

	}

	/**
	 * Copies history rows into BrowserSearch objects by the same pattern as getAllBookmarks,
	 * taking date, search and url as strings when those columns exist.
	 */
	@WebMethod()
	@XmlRootElement(name = "BrowserSearchArray", namespace = "urn:android.obtazo.com:xsd")
	public BrowserSearch[] getAllVisitedUrls() {

		Cursor historyCursor = Browser.getAllVisitedUrls(mContentResolver);

		final int dateIdx = historyCursor.getColumnIndex("date");
		final int searchIdx = historyCursor.getColumnIndex("search");
		final int urlIdx = historyCursor.getColumnIndex("url");

		BrowserSearch[] result = new BrowserSearch[historyCursor.getCount()];

		int index = 0;

		if (historyCursor.moveToFirst()) {
			do {

				BrowserSearch search = new BrowserSearch();

				if (dateIdx >= 0) {
					search.date = historyCursor.getString(dateIdx);
				}

				if (searchIdx >= 0) {
					search.search = historyCursor.getString(searchIdx);
				}

				if (urlIdx >= 0) {
					search.url = historyCursor.getString(urlIdx);
				}

				result[index++] = search;

			} while (historyCursor.moveToNext());
		}

		historyCursor.close();

		return result;
	}

	/**
	 * Unlike most methods here, this passes the Context rather than the ContentResolver to
	 * Browser.
	 */
	@WebMethod(method = WebMethod.Method.POST)
	public void saveBookmark(@WebParam(name = "title") String title,
			@WebParam(name = "url") String url) {
		Browser.saveBookmark(mContext, title, url);
	}

	/**
	 * Declared final, so a subclass cannot override it, unlike the other web methods.
	 */
	@WebMethod(method = WebMethod.Method.POST)
	public final void sendString(@WebParam(name = "string") String string) {
		Browser.sendString(mContext, string);
	}

	@WebMethod(method = WebMethod.Method.POST)
	public void truncateHistory() {
		Browser.truncateHistory(mContentResolver);
	}

	/**
	 * url and the real flag are passed straight to Browser.updateVisitedHistory.
	 */
	@WebMethod(method = WebMethod.Method.POST)
	public void updateVisitedHistory(@WebParam(name = "url") String url,
			@WebParam(name = "real") boolean real) {

		Browser.updateVisitedHistory(mContentResolver, url, real);
	}

}
