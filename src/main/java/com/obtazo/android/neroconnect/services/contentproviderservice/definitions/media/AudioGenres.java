/*
 * Describes the genre table named "Audio.Genres" with genre and base columns, the external genres
 * URI as its base, and the internal one under "INTERNAL". It does not override isMediaTable, so it
 * takes whatever the base class returns.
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
 * Table name: Media.AudioGenres
 */
public class AudioGenres extends DatabaseDefinitionTable {

	private static final Uri mUri	= android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
	
	public AudioGenres() throws ServiceException {
		// append starts from null, so a new Vector is built holding AudioGenresColumns, then
		// BaseColumns.
		super("Audio.Genres", DefinitionsHelper.append(null, new Columns[] {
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
		// A new map on each call, with a single entry.
		ret.put("INTERNAL", android.provider.MediaStore.Audio.Genres.INTERNAL_CONTENT_URI);
		
		return ret;
	}
	
	/**
	 * A new one-element array on each call.
	 */
	public String[] getIndexColumns() {
		return new String[] {
				"_id"
		};
	}
	
}
