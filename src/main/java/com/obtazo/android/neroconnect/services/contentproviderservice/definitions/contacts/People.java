/*
 * Describes the contacts people table named "People", built from PeopleColumns and BaseColumns. It
 * has a base URI from the static getUri and two views, "FILTER" and "DELETED". Its constructor
 * also attaches three twigs, for contact methods, extensions and phones, and each twig is indexed
 * by "_id" like the table itself.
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

public class People extends DatabaseDefinitionTable {
    public People() throws ServiceException {
        super("People", DefinitionsHelper.append(null, new Columns[] { new PeopleColumns(), new BaseColumns() }));    
        // Twigs can only be added after super has run, because Java requires the superclass
        // constructor to come first. They are added in the order contact methods, extensions,
        // phones.
        addTwig(new PeopleContactMethodsTwig());
        addTwig(new PeopleExtensionsTwig());
        addTwig(new PeoplePhonesTwig());
    }
    
    public static Uri getUri() {
    	return Contacts.People.CONTENT_URI;
    }

    @Override
    public Uri getBaseUri() {
        return getUri();
    }

    @Override
    public Map<String, Uri> getViews() {
        Map<String, Uri> views = new HashMap<String, Uri>();
        views.put("FILTER", Contacts.People.CONTENT_FILTER_URI);
        views.put("DELETED", Contacts.People.DELETED_CONTENT_URI);
        return views;
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] {"_id"};
    }
}
