/*
 * Pairs three sync state API names with native names by position and forces the native "data"
 * column into the base64 blob data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.SyncStateContract.Columns.
 * API names pair by index with the native column names.
 */
public class SyncStateColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"ACCOUNT_NAME", "ACCOUNT_TYPE", "DATA"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// "DATA" at index 2 pairs with "data", the column the map below overrides.
		return new String[] {
			"account_name", "account_type", "data"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Keyed by the native name, matching index 2 of the native array.
		map.put("data", Definitions.DATA_MODE_BASE64BLOB);
		return map;
	}
}
