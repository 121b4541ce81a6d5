/*
 * Maps ten postal-address API names onto native columns data1 to data10 by position, with an empty
 * map of forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.CommonDataKinds.StructuredPostal.
 * API names pair by index with the native column names.
 */
public class DataStructuredPostalColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// Index 3 STREET pairs with data4, and index 9 COUNTRY pairs with data10. The two arrays
		// each hold ten entries.
		return new String[] {
			"FORMATTED_ADDRESS", "TYPE", "LABEL", "STREET", "POBOX", "NEIGHBORHOOD", "CITY", "REGION",
			"POSTCODE", "COUNTRY"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
