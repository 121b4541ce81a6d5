/*
 * Defines the ExtendedProperties calendar table with ExtendedPropertiesColumns plus BaseColumns,
 * read from the extended properties URI and keyed by "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class ExtendedProperties extends DatabaseDefinitionTable {
    public ExtendedProperties () throws ServiceException {
        super("ExtendedProperties", DefinitionsHelper.append(null, new Columns[] {
                new ExtendedPropertiesColumns(),
                new BaseColumns()
        }));
    }

    @Override
    public Uri getBaseUri() {    
        // Read from the protected constant in CalendarDefinitions, which is visible here because
        // both classes share a package.
        return CalendarDefinitions.URI_CALENDAR_EXTENDED_PROPERTIES;
    }
    @Override
    public String[] getIndexColumns() {
        return new String[] {
                "_id"
        };
    }
    
    /**
     * Static and not an override; it returns a new empty array on each call, so it names no column
     * that needs Base64.
     */
    public static String[] getRequireBase64Columns() {
        return new String[] {
            
        };
    }
}
