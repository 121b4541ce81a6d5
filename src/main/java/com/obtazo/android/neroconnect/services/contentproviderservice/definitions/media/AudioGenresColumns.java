package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.MediaStore.Audio.GenresColumns (the playlists use the same NAME).
 * API names pair by index with the native column names.
 */
public class AudioGenresColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"NAME"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"name"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
