/*
 * Maps the PHOTO API name to native column data15. Alone among the data kinds, it forces a data
 * mode: Definitions.DATA_MODE_BASE64BLOB on that column.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.CommonDataKinds.Photo. The photo is binary.
 * API names pair by index with the native column names.
 */
public class DataPhotoColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"PHOTO"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"data15"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// The key is the native name data15, not PHOTO, so renaming the native column means
		// changing both places.
		map.put("data15", Definitions.DATA_MODE_BASE64BLOB);
		return map;
	}
}
