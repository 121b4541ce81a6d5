/*
 * Pairs seven settings API names with native names by position and forces no data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.SettingsColumns.
 * API names pair by index with the native column names.
 */
public class SettingsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"ACCOUNT_NAME", "ACCOUNT_TYPE", "ANY_UNSYNCED", "SHOULD_SYNC", "UNGROUPED_COUNT",
			"UNGROUPED_VISIBLE", "UNGROUPED_WITH_PHONES"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Index 4 "UNGROUPED_COUNT" reads "summ_count" and index 6 "UNGROUPED_WITH_PHONES" reads
		// "summ_phones", so these native names do not follow their API names.
		return new String[] {
			"account_name", "account_type", "any_unsynced", "should_sync", "summ_count",
			"ungrouped_visible", "summ_phones"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// Empty map, no overrides.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
