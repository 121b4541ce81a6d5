/*
 * Describes the audio media table named "Audio": three column groups, the external-storage audio
 * URI as its base, and the internal-storage URI as a view keyed "INTERNAL". It reports itself as a
 * media table and indexes on "_id".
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
 * Table name: Media.Audio 
 */
public class Audio extends DatabaseDefinitionTable {
	
	/**
	 * Read once when the class is initialised and shared by every instance.
	 */
	private static final Uri mUri	= android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	public Audio() throws ServiceException {
		super("Audio", DefinitionsHelper.append(null, 
				new Columns[] { 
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
		// Each call builds a new map, so a caller that edits the result changes no other caller's
		// copy.
		ret.put("INTERNAL", android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
		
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
