/*
 * Describes the playlist members table named "Audio.Playlists.Members", whose columns come from
 * AudioPlaylistsMembersColumns and BaseColumns. It shares the external and internal playlists URIs
 * with AudioPlaylists, indexes on "_id", and leaves isMediaTable to the base class.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Virtual table from Media.AudioPlaylist
 */
public class AudioPlaylistsMembersTwig extends DatabaseDefinitionTable {

	/**
	 * The same playlists URI as AudioPlaylists, set once at class initialisation.
	 */
	private static final Uri mUri	= android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	
	public AudioPlaylistsMembersTwig() throws ServiceException {
		// The column groups are AudioPlaylistsMembersColumns followed by base columns. Passing null
		// makes append create a new list.
		super("Audio.Playlists.Members", DefinitionsHelper.append(null, new Columns[] {
			new AudioPlaylistsMembersColumns(),
			new BaseColumns()
		}));
	}

	@Override
	public Uri getBaseUri() {
		return mUri;
	}
	
	public Map<String, Uri> getViews()
	{
		final HashMap<String, Uri> ret	= new HashMap<String, Uri>();
		// One entry, keyed "INTERNAL"; a new map on each call.
		ret.put("INTERNAL", android.provider.MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI);
		
		return ret;
	}
	
	public String[] getIndexColumns() {
		// A new one-element array on each call, so callers may edit it.
		return new String[] {
				"_id"
		};
	}
	
}
