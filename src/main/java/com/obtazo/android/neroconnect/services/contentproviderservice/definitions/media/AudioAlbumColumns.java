/*
 * Lists the album columns as two parallel arrays, a display name and a native name at each index,
 * plus the native columns whose data mode is forced to base64 blob.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

public class AudioAlbumColumns implements Columns{

	@Override
	public String[] getColumnNames() {
		return new String[] {
				"ALBUM",
				"ALBUM_ART",
				"ALBUM_ID",
				"ALBUM_KEY",
				"ARTIST",
				"FIRST_YEAR",
				"NUMBER_OF_SONGS",
				"NUMBER_OF_SONGS_FOR_ARTIST"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Index order must match getColumnNames: FIRST_YEAR at index 5 pairs with minyear, and
		// NUMBER_OF_SONGS at 6 with numsongs.
		return new String[] {
				"album",
				"album_art",
				"album_id",
				"album_key",
				"artist",
				"minyear",
				"numsongs",
				"numsongs_by_artist"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		final Map<String, Integer> ret = new HashMap<String, Integer>();
		// Keys are native names, not display names.
		ret.put("album_art", Definitions.DATA_MODE_BASE64BLOB);
		ret.put("album_key", Definitions.DATA_MODE_BASE64BLOB);
		return ret;
	}
}
