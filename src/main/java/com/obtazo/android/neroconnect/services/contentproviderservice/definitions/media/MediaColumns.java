/*
 * Maps seven media API names, DATA through TITLE, onto native columns by position, and forces no
 * data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.MediaStore.MediaColumns.
 * API names pair by index with the native column names.
 */
public class MediaColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"DATA", "DISPLAY_NAME", "SIZE", "MIME_TYPE", "DATE_ADDED", "DATE_MODIFIED", "TITLE"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// The first three native names (_data, _display_name, _size) carry a leading underscore
		// that the API names DATA, DISPLAY_NAME and SIZE drop. The rest are plain lower case.
		return new String[] {
			"_data", "_display_name", "_size", "mime_type", "date_added", "date_modified", "title"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
