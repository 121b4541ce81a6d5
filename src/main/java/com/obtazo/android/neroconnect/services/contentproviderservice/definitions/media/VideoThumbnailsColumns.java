/*
 * Maps five exposed thumbnail column names to the native MediaStore thumbnail columns. Both arrays
 * are listed in matching order, and no column has a forced data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.media;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

public class VideoThumbnailsColumns implements Columns
{
    @Override
    public String[] getColumnNames()
    {
        return new String[]
            {
                "DATA",
                "HEIGHT",
                "VIDEO_ID",
                "KIND",
                "WIDTH"
            };
    }

    @Override
    public String[] getNativeColumns()
    {
        // DATA maps to _data, the only native name here with a leading underscore. The other
        // native names are the exposed names in lower case.
        return new String[]
            {
                "_data",
                "height",
                "video_id",
                "kind",
                "width"
            };
    }

    @Override
    public Map<String, Integer> getForcedDataModes()
    {
        return new HashMap<String, Integer>();
    }

}
