/*
 * Groups the nine contacts tables under the "Contacts" prefix. The people twigs are not listed
 * here, because People attaches them itself in its constructor.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

/**
 * Contacts definition.
 */
public class ContactsDefinitions extends DatabaseDefinition {
    public ContactsDefinitions() throws ServiceException {
        super();
    }

    @Override
    protected Class<?>[] getTableDefinitionClasses() {
        // Each listed class declares a public no-argument constructor that can throw
        // ServiceException, like the constructor of this class.
        return new Class<?>[] { 
                ContactMethods.class,
                Extensions.class,
                GroupMembership.class,
                Groups.class,
                Organizations.class,
                People.class,
                Photos.class,
                Phones.class,
                Settings.class
        };
    }

    @Override
    public String getPrefix() {
        return "Contacts";
    }
}
