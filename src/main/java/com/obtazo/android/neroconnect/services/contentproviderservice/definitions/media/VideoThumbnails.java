/*
 * Describes the media store's video thumbnail table on external storage. It has a fixed name,
 * thumbnail and base columns, one internal-storage view and _id as its row key. The parent class
 * reads these through the overridden getters.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class VideoThumbnails extends DatabaseDefinitionTable
{
    /**
     * The external thumbnail URI is the base. The internal one is reachable only through the
     * INTERNAL view.
     */
    private static final Uri mUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

    public VideoThumbnails() throws ServiceException
    {
        // Unlike Video, this table has no general media column group, so its column set is only
        // the thumbnail columns plus the base columns.
        super("VideoThumbnails", DefinitionsHelper.append(null, new Columns[]{new VideoThumbnailsColumns(), new BaseColumns()}));
    }

    @Override
    public Uri getBaseUri()
    {
        return mUri;
    }

    @Override
    public Map<String, Uri> getViews()
    {
        final HashMap<String, Uri> views = new HashMap<String, Uri>();
        views.put("INTERNAL", MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI);
        return views;
    }

    @Override
    public String[] getIndexColumns()
    {
        return new String[]
        {
            "_id"
        };
    }

    @Override
    public boolean isMediaTable()
    {
        // Flags this table as media-backed, like Video.
        return true;
    }
}
