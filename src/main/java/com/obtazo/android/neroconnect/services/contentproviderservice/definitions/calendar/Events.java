/*
 * Defines the Events calendar table with EventsColumns plus BaseColumns, read from the events URI
 * and keyed by "_id", and adds a view for deleted events.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class Events extends DatabaseDefinitionTable {
    public Events() throws ServiceException {
        // EventsColumns comes before BaseColumns; Reminders also puts EventsColumns first in its
        // own column list.
        super("Events", DefinitionsHelper.append(null, new Columns[] {
                new EventsColumns(),
                new BaseColumns()
        }));
    }
    
    @Override
    public Uri getBaseUri() {
        return CalendarDefinitions.URI_CALENDAR_EVENTS;
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] {
                "_id"
        };
    }
    
    @Override
    public Map<String, Uri> getViews() {
        Map<String, Uri> res = new HashMap<String, Uri>();
        // Maps the view name "DELETED" to the deleted_events URI; the map is built again on each
        // call and has exactly one entry.
        res.put("DELETED", CalendarDefinitions.URI_CALENDAR_DELETED_EVENTS);
        return res;
    }
}
