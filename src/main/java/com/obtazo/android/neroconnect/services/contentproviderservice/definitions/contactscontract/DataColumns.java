/*
 * Lists twenty contact data columns as API names and native names paired by position, and forces a
 * single column into the base64 blob data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.ContactsContract.DataColumns. data15 holds binary data (e.g. the photo).
 * API names pair by index with the native column names.
 */
public class DataColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// "DATA15" sits at index 14 and pairs with "data15", the column whose mode the map below
		// forces.
		return new String[] {
			"DATA1", "DATA2", "DATA3", "DATA4", "DATA5", "DATA6", "DATA7", "DATA8", "DATA9", "DATA10",
			"DATA11", "DATA12", "DATA13", "DATA14", "DATA15", "DATA_VERSION", "IS_PRIMARY",
			"IS_SUPER_PRIMARY", "MIMETYPE", "RAW_CONTACT_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10",
			"data11", "data12", "data13", "data14", "data15", "data_version", "is_primary",
			"is_super_primary", "mimetype", "raw_contact_id"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// A new map is built on each call.
		Map<String, Integer> map = new HashMap<String, Integer>();
		// The key must match the native name "data15" exactly, not the API name "DATA15".
		map.put("data15", Definitions.DATA_MODE_BASE64BLOB);
		return map;
	}
}
