/*
 * Declares the media database definition under the prefix "Media" and lists nine table classes as
 * Class objects rather than instances. The constructor only forwards to the base constructor and
 * passes on its ServiceException.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

public class MediaDefinitions extends DatabaseDefinition {

	public MediaDefinitions() throws ServiceException {
		super();
	}
	
	@Override
	protected Class<?>[] getTableDefinitionClasses() {
		return new Class[] {
				Audio.class,
				AudioAlbums.class,
				AudioArtists.class,
				AudioGenres.class,
				AudioPlaylists.class,
				Image.class,
				ImageThumbnails.class,
				Video.class,
				VideoThumbnails.class
		};
	}

	@Override
	public String getPrefix() {
		return "Media";
	}
}
