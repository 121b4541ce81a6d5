/*
 * Gives the phone row's API names NUMBER, TYPE and LABEL, the native data1 to data3 columns they
 * pair with, and an empty map of forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.CommonDataKinds.Phone.
 * API names pair by index with the native column names.
 */
public class DataPhoneColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"NUMBER", "TYPE", "LABEL"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Each call builds a new array, so callers get their own array to read or alter.
		return new String[] {
			"data1", "data2", "data3"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
