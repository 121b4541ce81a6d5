/*
 * Defines the Calendars table with CalendarsColumns plus BaseColumns, read from the calendars URI
 * and keyed by "_id", and adds one named view.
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

public class Calendars extends DatabaseDefinitionTable {
    public Calendars() throws ServiceException {
        super("Calendars", DefinitionsHelper.append(null, new Columns[] {
                new CalendarsColumns(),
                new BaseColumns()
        }));
    }
    
    @Override
    public Uri getBaseUri() {
        return CalendarDefinitions.URI_CALENDAR_CALENDARS;
    }

    @Override
    public String[] getIndexColumns() {
        // Returns a new single-entry key array naming "_id".
        return new String[] {
                "_id"
        };
    }
    
    @Override
    public Map<String, Uri> getViews() {
        // A new map per call holds one view, "LIVE", whose URI is the calendars URI with the query
        // update=1 added; nothing else keeps the map, so callers may edit it.
        Map<String, Uri> res = new HashMap<String, Uri>();
        res.put("LIVE", CalendarDefinitions.URI_CALENDAR_LIVE_CALENDARS);
        return res;
    }
}
