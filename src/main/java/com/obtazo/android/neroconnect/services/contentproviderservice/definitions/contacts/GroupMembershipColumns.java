package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Group membership rows of the legacy contacts provider (android.provider.Contacts.GroupMembership).
 * API names pair by index with the native column names.
 */
public class GroupMembershipColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"PERSON_ID", "GROUP_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"person", "group_id"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
