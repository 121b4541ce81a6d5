package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * The row id column that nearly every table has (android.provider.BaseColumns).
 * API names pair by index with the native column names.
 */
public class BaseColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"_id"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
