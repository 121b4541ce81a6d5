package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * Name/value pairs of the settings tables (android.provider.Settings.NameValueTable).
 * API names pair by index with the native column names.
 */
public class NameValueColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"NAME", "VALUE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"name", "value"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
