/*
 * Describes the album table named "Audio.Albums" with album and base columns, the external album
 * URI as its base, and the internal one as the "INTERNAL" view. Unlike Audio, it answers false to
 * isMediaTable.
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
 * Table name: Media.AudioAlbums
 */
public class AudioAlbums extends DatabaseDefinitionTable {

	private static final Uri mUri	= android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

	public AudioAlbums() throws ServiceException {
		// Passing null makes append create the Vector; the groups keep the listed order, with the
		// album columns first.
		super("Audio.Albums", DefinitionsHelper.append(null, new Columns[] { 
			new AudioAlbumColumns(),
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
		// A fresh map on each call, holding one entry: the internal-storage albums URI.
		ret.put("INTERNAL", android.provider.MediaStore.Audio.Albums.INTERNAL_CONTENT_URI);
		
		return ret;
	}
	
	public String[] getIndexColumns() {
		return new String[] {
				"_id"
		};
	}
	
	@Override
	public boolean isMediaTable() {
		// Returns false, while Audio, AudioArtists and Image return true.
		return false;
	}
	
}
