/*
 * Describes the Alarms table of the alarm clock provider: its table name, the column sets it
 * combines, the content URI its rows are read from and the column that keys each row.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.alarmclock;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class Alarms extends DatabaseDefinitionTable {
    public Alarms() throws ServiceException {
        // AlarmsColumns is placed before BaseColumns in the array given to
        // DefinitionsHelper.append, and null is passed as its first argument.
        super("Alarms", DefinitionsHelper.append(null, new Columns[] {
                new AlarmsColumns(),
                new BaseColumns()
        }));   
    }
    
    @Override
    public Uri getBaseUri() {
        // The URI is parsed again on every call rather than kept in a constant, as the calendar
        // tables do.
        return Uri.parse("content://com.android.alarmclock/alarm");
    }
    @Override
    public String[] getIndexColumns() {
        // A new one-element array is built on each call, so a caller that changes it does not
        // affect later calls.
        return new String[] {
                "_id"
        };
    }
}
