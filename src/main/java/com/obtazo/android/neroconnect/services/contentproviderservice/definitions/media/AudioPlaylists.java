/*
 * Describes the playlist table named "Audio.Playlists": its column groups, the external playlists
 * URI as its base, the internal one as the "INTERNAL" view, and "_id" as its index. isMediaTable
 * is left to the base class.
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
 * Table name: Media.AudioPlaylists
 */
public class AudioPlaylists extends DatabaseDefinitionTable {

	private static final Uri mUri	= android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	
	public AudioPlaylists() throws ServiceException {
		// The groups are AudioGenresColumns, then BaseColumns; append creates the Vector because
		// the origin passed is null.
		super("Audio.Playlists", DefinitionsHelper.append(null, new Columns[] {
			new AudioGenresColumns(),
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
		// Built anew on each call, so each caller gets a separate map.
		ret.put("INTERNAL", android.provider.MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI);
		
		return ret;
	}
	
	public String[] getIndexColumns() {
		return new String[] {
				"_id"
		};
	}
	
}
