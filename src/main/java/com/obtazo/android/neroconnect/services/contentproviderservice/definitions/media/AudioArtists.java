/*
 * Describes the artist table named "Audio.Artists": artist columns plus base columns, the external
 * artists URI as its base, the internal one as the "INTERNAL" view, "_id" as its index, and true
 * from isMediaTable.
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

public class AudioArtists extends DatabaseDefinitionTable {

	/**
	 * Fixed at class initialisation; getBaseUri returns this same object on every call.
	 */
	private static final Uri mUri	= android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
	
	public AudioArtists() throws ServiceException {
		// The array goes to the varargs append, which creates the Vector from null and adds
		// AudioArtistColumns before BaseColumns.
		super("Audio.Artists", DefinitionsHelper.append(null, new Columns[] { 
			new AudioArtistColumns(),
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
		ret.put("INTERNAL", android.provider.MediaStore.Audio.Artists.INTERNAL_CONTENT_URI);
		
		return ret;
	}
	
	public String[] getIndexColumns() {
		return new String[] {
				"_id"
		};
	}
	
	@Override
	public boolean isMediaTable() {
		return true;
	}
	
}
