/*
 * Describes the genre members table named "Audio.Genres.Members". It carries four column groups
 * (genre member, audio, media and base) while using the same external and internal genres URIs as
 * AudioGenres. It reports itself as a media table.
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
 * Table name: Media.AudioGenresMembers
 */
public class AudioGenresMembersTwigs extends DatabaseDefinitionTable {

	private static final Uri mUri	= android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
	
	public AudioGenresMembersTwigs() throws ServiceException {
		// The four groups go to the varargs append in this order; starting from null, it builds a
		// new Vector and adds each group in turn.
		super("Audio.Genres.Members", DefinitionsHelper.append(null, new Columns[] {
			new AudioGenresMembersColumns(),
			new AudioColumns(),
			new MediaColumns(),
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
		// The same internal genres URI as AudioGenres, under the key "INTERNAL".
		ret.put("INTERNAL", android.provider.MediaStore.Audio.Genres.INTERNAL_CONTENT_URI);
		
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
