package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings rows of the legacy contacts provider (android.provider.Contacts.SettingsColumns).
 * API names pair by index with the native column names.
 */
public class SettingsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"_SYNC_ACCOUNT", "_SYNC_ACCOUNT_TYPE", "KEY", "VALUE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"_sync_account", "_sync_account_type", "key", "value"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
