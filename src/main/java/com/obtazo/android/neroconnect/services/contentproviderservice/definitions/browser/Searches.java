/*
 * Maps the Searches table onto the framework browser provider's search list, pairing
 * SearchesColumns with BaseColumns and keying each row by "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.browser;

import android.net.Uri;
import android.provider.Browser;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class Searches extends DatabaseDefinitionTable {
    public Searches() throws ServiceException {
        // SearchesColumns comes first and BaseColumns second in the array passed to
        // DefinitionsHelper.append.
        super("Searches", DefinitionsHelper.append(null, new Columns[] {
                new SearchesColumns(),
                new BaseColumns()
        }));
    }
    
    @Override
    public Uri getBaseUri() {    
        // Taken from android.provider.Browser, like the URI of History, so both browser tables
        // point at the same framework provider.
        return Browser.SEARCHES_URI;
    }
    @Override
    public String[] getIndexColumns() {
        return new String[] {
                "_id"
        };
    }
}
