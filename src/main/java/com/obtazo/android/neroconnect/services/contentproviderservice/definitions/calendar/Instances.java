/*
 * Defines the Instances calendar table and supplies a default time range for its when-style URI,
 * running from the current moment with no practical end.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calendar;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.Date;

@SuppressWarnings("rawtypes")
public class Instances extends DatabaseDefinitionTable {
    public Instances() throws ServiceException {
        super("Instances", DefinitionsHelper.append(null, new Columns[] {
                new InstancesColumns(),
                new BaseColumns()
        }));  
    }
    
    @Override
    public Uri getBaseUri() {
        // The when-style URI expects a begin/end suffix, which getDefaultUriParams below provides.
        return CalendarDefinitions.URI_CALENDAR_INSTANCES;
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] {
                "_id"
        };
    }
    
    @Override
    public String getDefaultUriParams() {
        // Starts at the current time in milliseconds and ends at Long.MAX_VALUE; with the clock at
        // 5000 ms the result is "5000/9223372036854775807".
        return new StringBuilder().append(new Date().getTime()).append("/").append(Long.MAX_VALUE).toString();
    }
}
