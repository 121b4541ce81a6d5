/*
 * Maps the seven exposed contact method column names onto the platform's native names by position.
 * It also forces the native "aux_data" and "data" columns into the base64 blob data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

public class ContactMethodsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// must have same indexes as native columns (they are mapped)
		String[] names = { "PERSON_ID", "AUX_DATA", "DATA", "ISPRIMARY", "KIND", "LABEL", "TYPE" };
		return names;
	}

	@Override
	public String[] getNativeColumns() {
		String[] names = { "person", "aux_data", "data", "isprimary", "kind", "label", "type" };
		return names;
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// The keys here are native column names, not the uppercase exposed names.
		map.put("aux_data", Definitions.DATA_MODE_BASE64BLOB);
		map.put("data", Definitions.DATA_MODE_BASE64BLOB);
		return map;
	}
}
