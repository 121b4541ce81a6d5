/*
 * Groups the alarm clock tables under the prefix "AlarmClock" and gives the DatabaseDefinition
 * base class one table class, Alarms.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.alarmclock;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

@SuppressWarnings("rawtypes")
public class AlarmClockDefinitions extends DatabaseDefinition {

    /**
     * The body is empty, so any ServiceException comes from the implicit superclass constructor
     * call.
     */
    public AlarmClockDefinitions() throws ServiceException {
    }

    @Override
    public String getPrefix() {
        return "AlarmClock";
    }

    @Override
    protected Class<?>[] getTableDefinitionClasses() {
        return new Class[] {
                Alarms.class,
        };
    }
}
