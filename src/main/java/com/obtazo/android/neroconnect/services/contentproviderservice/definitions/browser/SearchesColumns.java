package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.browser;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Search history rows (android.provider.Browser.SearchColumns).
 * API names pair by index with the native column names.
 */
public class SearchesColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"SEARCH", "DATE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"search", "date"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
