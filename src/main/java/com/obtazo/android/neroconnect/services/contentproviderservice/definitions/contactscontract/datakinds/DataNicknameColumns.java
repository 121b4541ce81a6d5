/*
 * Lists the nickname row's three API names, the native data1 to data3 columns they pair with, and
 * an empty forced-mode map.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.CommonDataKinds.Nickname.
 * API names pair by index with the native column names.
 */
public class DataNicknameColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"NAME", "TYPE", "LABEL"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"data1", "data2", "data3"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// Each call builds a fresh empty HashMap, so a caller that adds to it changes nothing for
		// later calls.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
