/*
 * Defines the Reminders calendar table, read from the reminders URI and keyed by "_id", and builds
 * its columns from three column sets.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

@SuppressWarnings("rawtypes")
public class Reminders extends DatabaseDefinitionTable {
    public Reminders() throws ServiceException {
        // Three column sets are combined: EventsColumns first, then RemindersColumns, then
        // BaseColumns; reordering them changes the order in which they reach
        // DefinitionsHelper.append.
        super("Reminders", DefinitionsHelper.append(null, new Columns[] {
                new EventsColumns(),
                new RemindersColumns(),
                new BaseColumns()
        }));
    }
    
    @Override
    public Uri getBaseUri() {
        return CalendarDefinitions.URI_CALENDAR_REMINDERS;
    }

    @Override
    public String[] getIndexColumns() {
        // Returns a new array on each call naming "_id" as the only key column.
        return new String[] {
                "_id"
        };
    }
}
