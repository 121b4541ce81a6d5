package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone rows of the legacy contacts provider (android.provider.Contacts.PhonesColumns).
 * API names pair by index with the native column names.
 */
public class PhonesColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"PERSON_ID", "NUMBER", "NUMBER_KEY", "TYPE", "LABEL", "ISPRIMARY"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"person", "number", "number_key", "type", "label", "isprimary"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
