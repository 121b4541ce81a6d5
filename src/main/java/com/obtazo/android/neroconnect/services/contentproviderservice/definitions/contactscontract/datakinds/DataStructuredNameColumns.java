/*
 * Maps nine structured-name API names onto native columns data1 to data9 by position, with no
 * forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.CommonDataKinds.StructuredName.
 * API names pair by index with the native column names.
 */
public class DataStructuredNameColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// Index 0 DISPLAY_NAME pairs with data1, index 4 MIDDLE_NAME with data5, and index 8
		// PHONETIC_FAMILY_NAME with data9. Adding a name needs a matching native entry at the same
		// index.
		return new String[] {
			"DISPLAY_NAME", "GIVEN_NAME", "FAMILY_NAME", "PREFIX", "MIDDLE_NAME", "SUFFIX",
			"PHONETIC_GIVEN_NAME", "PHONETIC_MIDDLE_NAME", "PHONETIC_FAMILY_NAME"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
