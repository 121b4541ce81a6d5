/*
 * Maps five thumbnail API names onto native columns and forces no data modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

/**
 * android.provider.MediaStore.Images.Thumbnails.
 * API names pair by index with the native column names.
 */
public class ImageThumbnailsColumns implements Columns {

	@Override
	public String[] getColumnNames() {
		return new String[] {
			"DATA", "IMAGE_ID", "KIND", "WIDTH", "HEIGHT"
		};
	}

	@Override
	public String[] getNativeColumns() {
		// DATA pairs with the native _data, which keeps its leading underscore. IMAGE_ID, KIND,
		// WIDTH and HEIGHT pair with the same words in lower case.
		return new String[] {
			"_data", "image_id", "kind", "width", "height"
		};
	}

	@Override
	public Map<String, Integer> getForcedDataModes() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		return map;
	}
}
