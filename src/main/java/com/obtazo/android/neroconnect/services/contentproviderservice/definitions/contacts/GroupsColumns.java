package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Group rows of the legacy contacts provider (android.provider.Contacts.GroupsColumns).
 * API names pair by index with the native column names.
 */
public class GroupsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"NAME", "NOTES", "SYSTEM_ID", "SHOULD_SYNC"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"name", "notes", "system_id", "should_sync"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
