package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * The data row id of android.provider.ContactsContract.RawContactsEntity.
 * API names pair by index with the native column names.
 */
public class RawContactsEntityColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"DATA_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"data_id"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
