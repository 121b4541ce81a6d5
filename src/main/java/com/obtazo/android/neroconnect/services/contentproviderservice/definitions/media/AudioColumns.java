/*
 * Maps sixteen audio column display names to native names by index, and forces base64 blob data
 * mode on five of the native columns.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

public class AudioColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
				"ALBUM",
				"ALBUM_ART",
				"ALBUM_ID",
				"ALBUM_KEY",
				"ARTIST",
				"ARTIST_ID",
				"ARTIST_KEY",
				"COMPOSER",
				"DURATION",
				"IS_ALARM",
				"IS_MUSIC",
				"IS_NOTIFICATION",
				"IS_RINGTONE",
				"TITLE_KEY",
				"TRACK",
				"YEAR"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// Must stay in step with getColumnNames: index 8 pairs DURATION with duration, and index
		// 13 pairs TITLE_KEY with title_key. Adding a name to one array only would shift every
		// later pair.
		return new String[] {
				"album",
				"album_art",
				"album_id",
				"album_key",
				"artist",
				"artist_id",
				"artist_key",
				"composer",
				"duration",
				"is_alarm",
				"is_music",
				"is_notification",
				"is_ringtone",
				"title_key",
				"track",
				"year"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		final Map<String, Integer> ret = new HashMap<String, Integer>();
		// Keys use the native names from getNativeColumns, and all five appear there, album_art at
		// index 1 and composer at index 7.
		ret.put("album_art", Definitions.DATA_MODE_BASE64BLOB);
		ret.put("album_key", Definitions.DATA_MODE_BASE64BLOB);
		ret.put("artist_key", Definitions.DATA_MODE_BASE64BLOB);
		ret.put("composer", Definitions.DATA_MODE_BASE64BLOB);
		ret.put("title_key", Definitions.DATA_MODE_BASE64BLOB);
		return ret;
	}

}
