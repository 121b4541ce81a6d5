/*
 * Maps the sixteen exposed column names for video rows to the native MediaStore video column
 * names. getColumnNames and getNativeColumns list their entries in matching order and have equal
 * length. For example, index 6 holds DATE_TAKEN in one array and datetaken in the other, so an
 * edit to either list must be made at the same position in both. No column in this group has a
 * forced data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

public class VideoColumns implements Columns
{
    @Override
    public String[] getColumnNames()
    {
        return new String[]
            {
                "ALBUM",
                "ARTIST",
                "BOOKMARK",
                "BUCKET_DISPLAY_NAME",
                "BUCKET_ID",
                "CATEGORY",
                "DATE_TAKEN",
                "DESCRIPTION",
                "DURATION",
                "IS_PRIVATE",
                "LANGUAGE",
                "LATITUDE",
                "LONGITUDE",
                "MINI_THUMB_MAGIC",
                "RESOLUTION",
                "TAGS"
            };
    }

    @Override
    public String[] getNativeColumns()
    {
        // Some native names differ from the exposed ones by more than case: DATE_TAKEN becomes
        // datetaken and IS_PRIVATE becomes isprivate, both without the underscore.
        return new String[]
            {
                "album",
                "artist",
                "bookmark",
                "bucket_display_name",
                "bucket_id",
                "category",
                "datetaken",
                "description",
                "duration",
                "isprivate",
                "language",
                "latitude",
                "longitude",
                "mini_thumb_magic",
                "resolution",
                "tags"
            };
    }

    @Override
    public Map<String, Integer> getForcedDataModes()
    {
        // Each call returns a new empty map, so no column of this group sets a forced data mode.
        return new HashMap<String, Integer>();
    }

}
