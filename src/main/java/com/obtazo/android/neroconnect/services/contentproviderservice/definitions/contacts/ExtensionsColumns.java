package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Extension rows of the legacy contacts provider (android.provider.Contacts.ExtensionsColumns).
 * API names pair by index with the native column names.
 */
public class ExtensionsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"PERSON_ID", "NAME", "VALUE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"person", "name", "value"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
