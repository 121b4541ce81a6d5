/*
 * Describes the image table named "Image": image, media and base column groups, the external
 * images URI as its base, and the internal images URI under the "INTERNAL" view. It indexes on
 * "_id" and reports itself as a media table.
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
 * Table name: Media.Image 
 */
public class Image extends DatabaseDefinitionTable {
	
	/**
	 * Resolved once from the platform constant when the class is initialised, and shared by all
	 * instances.
	 */
	private static final Uri mUri	= android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public Image() throws ServiceException {
		// The column groups are ImageColumns, then media columns, then base columns. Passing null
		// makes append create a new list.
		super("Image", DefinitionsHelper.append(null,
				new Columns[] { 
					new ImageColumns(),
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
		// The map is rebuilt on every call; its only key is "INTERNAL".
		ret.put("INTERNAL", android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		
		return ret;
	}
	
	public String[] getIndexColumns() {
		// A fresh array on each call, holding just "_id".
		return new String[] {
				"_id"
		};
	}
	
	@Override
	public boolean isMediaTable() {
		return true;
	}
}
