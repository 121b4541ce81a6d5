/*
 * Describes the contacts group membership table named "GroupMembership", built from
 * GroupMembershipColumns and BaseColumns. Its base URI is the platform group membership URI,
 * reached through the static getUri. A "RAW" view points at the raw membership URI, and rows are
 * indexed by "_id".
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

public class GroupMembership extends DatabaseDefinitionTable {
    public GroupMembership() throws ServiceException {
        super("GroupMembership", DefinitionsHelper.append(null, new Columns[] { new GroupMembershipColumns(), new BaseColumns() }));
    }

    public static Uri getUri() {
        return Contacts.GroupMembership.CONTENT_URI;
    }
    
    @Override
    public Uri getBaseUri() {
        return getUri();
    }

    @Override
    public Map<String, Uri> getViews() {
        // The map is built fresh on each call. Its single key, "RAW", is the view name under which
        // the raw content URI is offered next to the base URI.
        Map<String, Uri> views = new HashMap<String, Uri>();
        views.put("RAW", Contacts.GroupMembership.RAW_CONTENT_URI);
        return views;
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] { "_id" };
    }
}
