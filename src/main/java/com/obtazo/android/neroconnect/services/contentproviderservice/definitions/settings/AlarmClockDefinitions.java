/*
 * Registers the single settings System table under the prefix AlarmClock.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.settings;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

public class AlarmClockDefinitions extends DatabaseDefinition
{

    public AlarmClockDefinitions() throws ServiceException
    {
        super();
    }

    @Override
    protected Class<?>[] getTableDefinitionClasses()
    {
        // System here resolves to the System table class in this package, not java.lang.System,
        // because a same-package type shadows the implicit java.lang import.
        return new Class<?>[]
        {
            System.class
        };
    }

    @Override
    public String getPrefix()
    {
        return "AlarmClock";
    }
}
