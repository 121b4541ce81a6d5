/*
 * Describes the contacts phones table named "Phones". Its column set joins PhonesColumns,
 * PeopleColumns and BaseColumns in that order, and its base URI is the platform phones URI from
 * the static getUri. A "FILTER" view maps to the platform filter constant, and rows are indexed by
 * "_id".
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

public class Phones extends DatabaseDefinitionTable {
    public Phones() throws ServiceException {
        // PeopleColumns is included alongside PhonesColumns here, the same three column sets that
        // PeoplePhonesTwig passes to its superclass.
        super("Phones", DefinitionsHelper.append(null, new Columns[] { new PhonesColumns(), new PeopleColumns(), new BaseColumns() }));
    }

    public static Uri getUri() {
    	return Contacts.Phones.CONTENT_URI;
    }
    
    @Override
    public Uri getBaseUri() {
        return getUri();
    }

    @Override
    public Map<String, Uri> getViews() {
        Map<String, Uri> views = new HashMap<String, Uri>();
        views.put("FILTER", Contacts.Phones.CONTENT_FILTER_URL);
        return views;
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] { "_id" };
    }
}
