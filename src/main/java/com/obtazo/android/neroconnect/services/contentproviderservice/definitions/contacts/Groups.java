/*
 * Describes the contacts groups table named "Groups", whose columns combine GroupsColumns with
 * BaseColumns. The static getUri returns the platform groups URI, and getBaseUri returns the same
 * URI. getViews adds a "DELETED" view on the deleted-groups URI, and rows are indexed by "_id".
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

public class Groups extends DatabaseDefinitionTable {
    public Groups() throws ServiceException {
        super("Groups", DefinitionsHelper.append(null, new Columns[] { new GroupsColumns(), new BaseColumns() }));
    }

    public static Uri getUri() {
        return Contacts.Groups.CONTENT_URI;
    }

    @Override
    public Uri getBaseUri() {
        return getUri();
    }

    @Override
    public Map<String, Uri> getViews() {
        // A new map is built on each call. The "DELETED" key names the view, and its value is the
        // platform URI for deleted groups.
        Map<String, Uri> views = new HashMap<String, Uri>();
        views.put("DELETED", Contacts.Groups.DELETED_CONTENT_URI);
        return views;
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] { "_id" };
    }
}
