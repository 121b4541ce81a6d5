/*
 * Maps four artist API names onto native columns of the same words in lower case, such as
 * NUMBER_OF_TRACKS to number_of_tracks, with no forced data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.MediaStore.Audio.ArtistColumns.
 * API names pair by index with the native column names.
 */
public class AudioArtistColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"ARTIST", "ARTIST_KEY", "NUMBER_OF_ALBUMS", "NUMBER_OF_TRACKS"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
			"artist", "artist_key", "number_of_albums", "number_of_tracks"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		// The map is built fresh and left empty, so no artist column is given a forced data mode.
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
