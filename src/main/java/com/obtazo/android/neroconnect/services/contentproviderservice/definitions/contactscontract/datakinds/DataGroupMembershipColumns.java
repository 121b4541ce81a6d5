/*
 * Maps two group-membership API names to native columns and forces no data modes. Unlike the other
 * data kinds here, the second column is not a numbered data column.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.CommonDataKinds.GroupMembership.
 * API names pair by index with the native column names.
 */
public class DataGroupMembershipColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"GROUP_ROW_ID", "GROUP_SOURCE_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// GROUP_ROW_ID pairs with data1, and GROUP_SOURCE_ID pairs with group_sourceid.
		return new String[] {
			"data1", "group_sourceid"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
