/*
 * Maps ten image display names to native names by index, for instance DATE_TAKEN to datetaken and
 * IS_PRIVATE to isprivate. It forces no data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

public class ImageColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
				"BUCKET_DISPLAY_NAME",
				"BUCKET_ID",
				"DATE_TAKEN",
				"DESCRIPTION",
				"IS_PRIVATE",
				"LATITUDE",
				"LONGITUDE",
				"MINI_THUMB_MAGIC",
				"ORIENTATION",
				"PICASA_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
				"bucket_display_name",
				"bucket_id",
				"datetaken",
				"description",
				"isprivate",
				"latitude",
				"longitude",
				"mini_thumb_magic",
				"orientation",
				"picasa_id"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// An empty map, not null, so a caller can look up any native column and find no forced
		// mode.
		return new HashMap<String, Integer>();
	}

}
