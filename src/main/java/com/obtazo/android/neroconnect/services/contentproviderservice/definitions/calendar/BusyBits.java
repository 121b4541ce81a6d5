/*
 * Defines the BusyBits calendar table, which is keyed by day instead of by "_id" and supplies a
 * default day range for its when-style URI.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import android.net.Uri;
import android.text.format.Time;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.Date;

@SuppressWarnings("rawtypes")
public class BusyBits extends DatabaseDefinitionTable {
    public BusyBits () throws ServiceException {
        super ("BusyBits", DefinitionsHelper.append(null, new Columns[] {
                new BusyBitsColumns(),
                new BaseColumns()
        }));
    }

    @Override
    public Uri getBaseUri() {
        return CalendarDefinitions.URI_CALENDAR_BUSYBITS;
    }

    @Override
    public String[] getIndexColumns() {
        // Keyed by the native "day" column instead of "_id", unlike every other table in the
        // calendar group.
        return new String[] {
                BusyBitsColumns.DAY
        };
    }
    
    @Override
    public String getDefaultUriParams() {
        // Today's Julian day number, computed in UTC because the GMT offset argument is 0.
        int id = Time.getJulianDay(new Date().getTime(), 0);
        // For a start day of 2455000 this yields "2455000/2458650"; 3650 days is slightly under
        // ten calendar years once leap days are counted.
        return new StringBuilder().append(id).append("/").append(id+3650).toString(); // +10 years
    }
}
