/*
 * Supplies the browser bookmark and history column set as two parallel seven-entry name arrays,
 * plus a map that forces the data mode of one column.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.browser;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * Bookmark and history rows (android.provider.Browser.BookmarkColumns).
 * API names pair by index with the native column names.
 */
public class HistoryColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// Position is the pairing: "BOOKMARK" at index 3 meets "bookmark" at index 3 of the native
		// array.
		return new String[] {
			"URL", "VISITS", "DATE", "BOOKMARK", "TITLE", "CREATED", "FAVICON"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"url", "visits", "date", "bookmark", "title", "created", "favicon"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// The key is the native name "favicon", not the API name "FAVICON".
		map.put("favicon", Definitions.DATA_MODE_BASE64BLOB);
		return map;
	}
}
