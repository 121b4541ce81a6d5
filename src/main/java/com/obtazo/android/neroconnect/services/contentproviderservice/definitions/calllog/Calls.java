/*
 * Describes the call log table named "Calls". Its columns combine CallsColumns with BaseColumns,
 * its base URI is the platform call log content URI, and one extra view, "FILTER", points at the
 * platform filter URI. Rows are indexed by "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calllog;

import android.net.Uri;
import android.provider.CallLog;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Call Logs table.
 */
public class Calls extends DatabaseDefinitionTable {
    public Calls() throws ServiceException {
        // CallsColumns comes before BaseColumns in the array given to DefinitionsHelper.append,
        // and null is passed as the first argument.
        super("Calls", DefinitionsHelper.append(null, new Columns[] {
                        new CallsColumns(), 
                        new BaseColumns()}));
    }

    @Override
    public Uri getBaseUri() {
        return CallLog.Calls.CONTENT_URI;
    }

    @Override
    public Map<String, Uri> getViews() {
        // A new map is built on each call, so a caller that changes the returned map does not
        // affect later calls.
        Map<String, Uri> views = new HashMap<String, Uri>();
        views.put("FILTER", CallLog.Calls.CONTENT_FILTER_URI);
        return views;
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] {"_id"};
    }    
}
