/*
 * Checks two lookups in Definitions. The table map returns CallLog.Calls.CONTENT_URI for the key
 * "CallLog.Calls". The column map for "Media.Image" maps upper-case names to the provider's column
 * names.
 */
package com.obtazo.android.neroconnect.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The content-provider definitions in which ContentProviderService looks up a target's table and columns.
 */
@RunWith(AppTestRunner.class)
public class ContentProviderDefinitionsTest {

    @Test
    public void callLogTableIsFoundUnderTheCallLogPrefix() throws Exception {
        assertEquals(CallLog.Calls.CONTENT_URI, new Definitions().getDatabaseTables().get("CallLog.Calls"));
    }

    @Test
    public void imageTableMapsTheImageColumns() throws Exception {
        Map<String, String> columns = new Definitions().getTableColumns().get("Media.Image").getColumnsMap();
        // Upper-case names map to the lower-case column names: DATE_TAKEN gives datetaken, and
        // BUCKET_ID gives bucket_id.
        assertEquals("datetaken", columns.get("DATE_TAKEN"));
        assertEquals("bucket_id", columns.get("BUCKET_ID"));
        assertTrue(columns.containsKey("DATA"));
    }
}
