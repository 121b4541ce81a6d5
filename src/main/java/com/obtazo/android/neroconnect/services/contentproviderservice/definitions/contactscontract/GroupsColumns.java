/*
 * Pairs eight group API names with their native names by position and forces no data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.GroupsColumns.
 * API names pair by index with the native column names.
 */
public class GroupsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"DELETED", "GROUP_VISIBLE", "NOTES", "SHOULD_SYNC", "SUMMARY_COUNT", "SUMMARY_WITH_PHONES",
			"SYSTEM_ID", "TITLE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Two names are shortened natively: "SUMMARY_COUNT" at index 4 reads "summ_count" and
		// "SUMMARY_WITH_PHONES" at index 5 reads "summ_phones".
		return new String[] {
			"deleted", "group_visible", "notes", "should_sync", "summ_count", "summ_phones", "system_id",
			"title"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// The map stays empty, so no column is overridden.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
