/*
 * Pairs six status API names with native names by position and forces no data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.StatusColumns.
 * API names pair by index with the native column names.
 */
public class StatusColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"PRESENCE", "STATUS", "STATUS_ICON", "STATUS_LABEL", "STATUS_RES_PACKAGE", "STATUS_TIMESTAMP"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// "PRESENCE" at index 0 reads "mode", and "STATUS_TIMESTAMP" at index 5 reads "status_ts";
		// the rest are lower-case API names.
		return new String[] {
			"mode", "status", "status_icon", "status_label", "status_res_package", "status_ts"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// Empty map: every column keeps its default mode.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
