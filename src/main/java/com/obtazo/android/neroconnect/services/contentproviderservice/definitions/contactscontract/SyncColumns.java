/*
 * Pairs five sync API names with native names by position and forces no data mode; each getter
 * builds new objects per call.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.SyncColumns.
 * API names pair by index with the native column names.
 */
public class SyncColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"ACCOUNT_NAME", "ACCOUNT_TYPE", "DIRTY", "SOURCE_ID", "VERSION"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// "SOURCE_ID" at index 3 reads "sourceid", without the underscore; the others are
		// lower-case API names.
		return new String[] {
			"account_name", "account_type", "dirty", "sourceid", "version"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// Empty map, no overrides.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
