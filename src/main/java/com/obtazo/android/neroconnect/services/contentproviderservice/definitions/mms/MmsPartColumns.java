/*
 * Maps thirteen MMS part API names onto native columns by position, and forces no data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.mms;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.Telephony.Mms.Part.
 * API names pair by index with the native column names.
 */
public class MmsPartColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"MSG_ID", "SEQ", "CONTENT_TYPE", "NAME", "CHARSET", "FILENAME", "CONTENT_DISPOSITION",
			"CONTENT_ID", "CONTENT_LOCATION", "CT_START", "CT_TYPE", "_DATA", "TEXT"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Pairing is by index, not by spelling. Index 0 MSG_ID reads mid, index 9 CT_START reads
		// ctt_s, and _DATA and TEXT at the end match _data and text.
		return new String[] {
			"mid", "seq", "ct", "name", "chset", "fn", "cd", "cid", "cl", "ctt_s", "ctt_t", "_data", "text"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
