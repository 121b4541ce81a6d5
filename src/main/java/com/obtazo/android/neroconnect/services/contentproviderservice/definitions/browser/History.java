/*
 * Maps the History table onto the Android framework browser provider, combining HistoryColumns
 * with BaseColumns and keying each row by "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.browser;

import android.net.Uri;
import android.provider.Browser;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class History extends DatabaseDefinitionTable {
    public History() throws ServiceException {
        super("History", DefinitionsHelper.append(null, new Columns[] {
                new HistoryColumns(),
                new BaseColumns()
        }));
    }
    
    @Override
    public Uri getBaseUri() {
        // Rows are read through the framework constant Browser.BOOKMARKS_URI, not through a
        // separately named history URI, and Searches takes its URI from the same Browser class.
        return Browser.BOOKMARKS_URI;
    }
    @Override
    public String[] getIndexColumns() {
        // Returns a new array on every call naming "_id" as the only index column.
        return new String[] {
                "_id"
        };
    }
}
