/*
 * Describes the Android media store's external-storage video table for the content-provider
 * service. It supplies a fixed table name, a column set built from three column groups, the
 * provider URI to query, one internal-storage view and the index column. The parent class reads
 * all of these through the overridden getters.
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

public class Video extends DatabaseDefinitionTable
{
    /**
     * Static and final, so every instance shares the one external-storage video URI that
     * getBaseUri returns.
     */
    private static final Uri mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public Video() throws ServiceException
    {
        // The column groups are video-specific, then general media, then base columns, and they
        // are handed to the helper in that order.
        super("Video", DefinitionsHelper.append(null, new Columns[]{new VideoColumns(), new MediaColumns(), new BaseColumns()}));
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
        // The internal-storage video URI can only be reached through the key INTERNAL, because the
        // base URI covers external storage.
        views.put("INTERNAL", MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        return views;
    }

    @Override
    public String[] getIndexColumns()
    {
        // The row key is given by its native provider name _id, not in the upper-case form used by
        // VideoColumns.
        return new String[]
        {
            "_id"
        };
    }

    @Override
    public boolean isMediaTable()
    {
        return true;
    }
}
