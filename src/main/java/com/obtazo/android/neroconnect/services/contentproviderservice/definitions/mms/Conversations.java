/*
 * Describes the MMS conversations table. It is queried at a fixed content URI, uses a single
 * column group and has no alternate views.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.mms;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class Conversations extends DatabaseDefinitionTable
{

    public Conversations() throws ServiceException
    {
        // Only the conversation column group is given here, without BaseColumns. The index column
        // THREAD_ID is written in the upper-case form rather than as a native name like _id.
        super("Conversations", DefinitionsHelper.append(null, new Columns[]{new ConversationsColumns()}));
    }

    @Override
    public Uri getBaseUri()
    {
        // Uri.parse runs on every call, so each call yields a new Uri for the same address.
        return Uri.parse("content://mms/conversations");
    }

    @Override
    public Map<String, Uri> getViews()
    {
        // An empty map, so this table offers no views besides the base URI.
        return new HashMap<String, Uri>();
    }

    @Override
    public String[] getIndexColumns()
    {
        return new String[]
        {
            "THREAD_ID"
        };
    }
}
