/*
 * Pairs five contact API names with native names by position, with no forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.ContactsColumns.
 * API names pair by index with the native column names.
 */
public class ContactsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"DISPLAY_NAME", "HAS_PHONE_NUMBER", "IN_VISIBLE_GROUP", "LOOKUP_KEY", "PHOTO_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// "LOOKUP_KEY" at index 3 reads the native "lookup", so the names cannot be derived from
		// each other by case alone.
		return new String[] {
			"display_name", "has_phone_number", "in_visible_group", "lookup", "photo_id"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// Empty map: no overrides.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
