/*
 * Maps three playlist member display names to native names by index, such as PLAY_ORDER to
 * play_order. It forces no data modes and returns an empty map rather than null.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

public class AudioPlaylistsMembersColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
				"AUDIO_ID",
				"PLAYLIST_ID",
				"PLAY_ORDER"
		};
	}

	@Override
	public String[] getNativeColumns() {
		return new String[] {
				"audio_id",
				"playlist_id",
				"play_order"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		return new HashMap<String, Integer>();
	}

}
