/*
 * Maps the user dictionary's five word API names onto its native columns and forces no data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.dictionary;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.UserDictionary.Words.
 * API names pair by index with the native column names.
 */
public class WordsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"WORD", "FREQUENCY", "LOCALE", "APP_ID", "SHORTCUT"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Each native name is its API name in lower case, except that APP_ID maps to appid without
		// the underscore.
		return new String[] {
			"word", "frequency", "locale", "appid", "shortcut"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
