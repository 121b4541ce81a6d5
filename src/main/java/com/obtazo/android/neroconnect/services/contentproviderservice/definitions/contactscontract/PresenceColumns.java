/*
 * Pairs five presence API names with native names by position, with no forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.PresenceColumns.
 * API names pair by index with the native column names.
 */
public class PresenceColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"CUSTOM_PROTOCOL", "DATA_ID", "IM_ACCOUNT", "IM_HANDLE", "PROTOCOL"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// "DATA_ID" at index 1 reads "presence_data_id"; the other four are the lower-case API
		// names.
		return new String[] {
			"custom_protocol", "presence_data_id", "im_account", "im_handle", "protocol"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// No column gets a mode override here.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
