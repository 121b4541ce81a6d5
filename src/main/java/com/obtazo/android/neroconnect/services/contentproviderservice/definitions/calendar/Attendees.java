/*
 * Defines the Attendees calendar table with AttendeesColumns plus BaseColumns, the attendees URI
 * kept in CalendarDefinitions and "_id" as its key column.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

@SuppressWarnings("rawtypes")
public class Attendees extends DatabaseDefinitionTable {
    public Attendees() throws ServiceException {
        super("Attendees", DefinitionsHelper.append(null, new Columns[] {
                new AttendeesColumns(),
                new BaseColumns()
        }));
    }
    
    @Override
    public Uri getBaseUri() {
        // The URI constant is protected in CalendarDefinitions, and this class can read it because
        // it sits in the same package.
        return CalendarDefinitions.URI_CALENDAR_ATTENDEES;
    }

    @Override
    public String[] getIndexColumns() {
        // A single-column key; a new array is built on every call.
        return new String[] {
                "_id"
        };
    }
}
