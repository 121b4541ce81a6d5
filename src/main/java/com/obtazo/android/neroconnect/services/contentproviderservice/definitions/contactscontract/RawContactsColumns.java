/*
 * Pairs three raw contact API names with their lower-case native names by position and forces no
 * data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.RawContactsColumns.
 * API names pair by index with the native column names.
 */
public class RawContactsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"CONTACT_ID", "AGGREGATION_MODE", "DELETED"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// "CONTACT_ID" at index 0 reads "contact_id"; both arrays must stay three long and in
		// step.
		return new String[] {
			"contact_id", "aggregation_mode", "deleted"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
