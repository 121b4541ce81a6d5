/*
 * Registers the settings System table under the prefix Settings for the parent DatabaseDefinition.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.settings;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

public class SettingsDefinitions extends DatabaseDefinition
{

    public SettingsDefinitions() throws ServiceException
    {
        super();
    }

    @Override
    protected Class<?>[] getTableDefinitionClasses()
    {
        // This is the package's own System table, which shadows java.lang.System. Only System is
        // listed here, so Secure is not registered by this definition.
        return new Class<?>[]
        {
            System.class
        };
    }

    @Override
    public String getPrefix()
    {
        return "Settings";
    }
}
