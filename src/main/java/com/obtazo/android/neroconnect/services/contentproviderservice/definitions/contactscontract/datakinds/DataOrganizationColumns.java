/*
 * Maps nine organization API names, COMPANY through OFFICE_LOCATION, onto native columns data1 to
 * data9 in order, and forces no data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.CommonDataKinds.Organization.
 * API names pair by index with the native column names.
 */
public class DataOrganizationColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// The list wraps across two lines but forms one nine-entry array. Index 3 TITLE pairs with
		// data4, and index 8 OFFICE_LOCATION pairs with data9.
		return new String[] {
			"COMPANY", "TYPE", "LABEL", "TITLE", "DEPARTMENT", "JOB_DESCRIPTION", "SYMBOL", "PHONETIC_NAME",
			"OFFICE_LOCATION"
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
