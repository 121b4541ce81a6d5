/*
 * Maps the genre-member API names AUDIO_ID and GENRE_ID onto the lower-case native columns
 * audio_id and genre_id, and returns an empty map of forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.MediaStore.Audio.Genres.Members.
 * API names pair by index with the native column names.
 */
public class AudioGenresMembersColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		// These two entries must match the two native names at the same indexes.
		return new String[] {
			"AUDIO_ID", "GENRE_ID"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"audio_id", "genre_id"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
