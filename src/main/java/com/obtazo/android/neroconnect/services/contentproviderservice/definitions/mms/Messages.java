package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.mms;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class Messages extends DatabaseDefinitionTable
{
    public Messages() throws ServiceException
    {
        super("Messages", DefinitionsHelper.append(null, new Columns[]{new MmsColumns(), new BaseColumns()}));
    }

    @Override
    public Uri getBaseUri()
    {
        // A new Uri is parsed on every call.
        return Uri.parse("content://mms");
    }

    @Override
    public Map<String, Uri> getViews()
    {
        // A new map is built on each call, so a caller that changes it does not affect later
        // calls.
        Map<String, Uri> views = new HashMap<String, Uri>();
        views.put("INBOX", Uri.parse("content://mms/inbox"));
        views.put("OUTBOX", Uri.parse("content://mms/outbox"));
        // The key SENDBOX is paired with the sent folder URI, and lookups must use that exact key.
        views.put("SENDBOX", Uri.parse("content://mms/sent"));

        return views;
    }

    @Override
    public String[] getIndexColumns()
    {
        return new String[]
            {
                "_id"
            };
    }

}
