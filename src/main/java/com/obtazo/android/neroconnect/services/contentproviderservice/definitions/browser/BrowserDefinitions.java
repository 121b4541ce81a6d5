/*
 * Groups the browser tables under the prefix "Browser" and gives the DatabaseDefinition base class
 * History and Searches, in that order, as its table classes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.browser;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

@SuppressWarnings("rawtypes")
public class BrowserDefinitions extends DatabaseDefinition {

    /**
     * Empty body; setup and any ServiceException come from the superclass constructor.
     */
    public BrowserDefinitions() throws ServiceException {
    }

    @Override
    public String getPrefix() {
        return "Browser";
    }

    @Override
    protected Class<?>[] getTableDefinitionClasses() {
        return new Class[] {
                History.class,
                Searches.class
        };
    }
}
