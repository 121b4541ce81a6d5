/*
 * Lists four photo columns, pairing each exposed name with a native name by position. It also
 * forces data modes for the native "data" column and two sync columns.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

public class PhotosColumns implements Columns {

    @Override
    public Map<String, Integer> getForcedDataModes() {
        Map<String, Integer> map = new HashMap<String, Integer>();
// binary photo data is forced to mode 1, the sync columns to mode 0
        map.put("data", Definitions.DATA_MODE_BASE64BLOB);
        // These two keys are not in this class's native column list, so the mode map covers native
        // names beyond that list.
        map.put("_sync_dirty", Definitions.DATA_MODE_STRING);
        map.put("_sync_local_id", Definitions.DATA_MODE_STRING);
        return map;
    }

    @Override
    public String[] getColumnNames() {
        // The names pair up by position: "DATA" with "data", "PERSON_ID" with "person", and so on
        // through "EXISTS_ON_SERVER" with "exists_on_server".
        String[] names = {"DATA", "PERSON_ID",  "LOCAL_VERSION", "EXISTS_ON_SERVER" };
        return names;
    }

    @Override
    public String[] getNativeColumns() {
        String[] names = {"data", "person", "local_version", "exists_on_server" };
        return names;
    }

}
