/*
 * Defines the Alerts calendar table: its columns, its base URI, its "_id" key and one extra named
 * view. The URI can be reached statically through getUri and per instance through getBaseUri,
 * which delegates to it.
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

public class Alerts extends DatabaseDefinitionTable {
    public Alerts() throws ServiceException {
        super("Alerts", 
                DefinitionsHelper.append(null, new Columns[] {
                        new AlertsColumns(),
                        new BaseColumns()
                })
        );
    }

    /**
     * Static so the alerts URI can be read without building the table, whose constructor can throw
     * ServiceException.
     */
    public static Uri getUri() {
        return CalendarDefinitions.URI_CALENDAR_ALERTS;
    }

    @Override
    public Uri getBaseUri() {
        // Delegating keeps the instance URI and the static URI the same value.
        return getUri();
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] {
                "_id"
        };
    }
    
    @Override
    public Map<String, Uri> getViews() {
        // A new map per call holding one entry, "BY_INSTANCE", which points at the
        // calendar_alerts/by_instance URI; callers may edit it without affecting later calls.
        Map<String, Uri> res = new HashMap<String, Uri>();
        res.put("BY_INSTANCE", CalendarDefinitions.URI_CALENDAR_ALERTS_BY_INSTANCE);
        return res;
    }
}
