/*
 * Describes the contact methods table, registered under the name "ContactsMethods" and built from
 * ContactMethodsColumns plus BaseColumns. The static getUri returns the platform contact methods
 * URI without needing an instance, and getBaseUri returns the same URI. A single "MAIL" view maps
 * to the email content URI, and rows are indexed by "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import android.net.Uri;
import android.provider.Contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class ContactMethods extends DatabaseDefinitionTable {
    public ContactMethods() throws ServiceException {
        super("ContactsMethods", DefinitionsHelper.append(null, new Columns[] {
                        new ContactMethodsColumns(), 
                        new BaseColumns()}));
    }

    public static Uri getUri() {
    	return Contacts.ContactMethods.CONTENT_URI;
    }
    
    @Override
    public Uri getBaseUri() {
        return getUri();
    }

    @Override
    public Map<String, Uri> getViews() {
        Map<String, Uri> views = new HashMap<String, Uri>();
        // The map key is the view name, and the value is the platform URI for that view.
        views.put("MAIL", Contacts.ContactMethods.CONTENT_EMAIL_URI);
        return views;
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] {"_id"};
    }    
}
