/*
 * Groups the call log tables under the "CallLog" prefix, and Calls is the only table class it
 * lists. Each call returns the class itself, not an instance.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.calllog;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

/**
 * Call Logs definition.
 */
public class CallLogDefinitions extends DatabaseDefinition {
    public CallLogDefinitions() throws ServiceException {
        super();
    }

    @Override
        protected Class<?>[] getTableDefinitionClasses() {
        return new Class<?>[] {Calls.class };
    }

    @Override
    public String getPrefix() {
        return "CallLog";
    }
}
