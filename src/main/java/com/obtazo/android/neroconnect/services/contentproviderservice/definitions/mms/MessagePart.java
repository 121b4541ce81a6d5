package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.mms;

import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class MessagePart extends DatabaseDefinitionTable
{
    public MessagePart() throws ServiceException
    {
        // The table name is Part, not MessagePart, and this name is what the parent receives.
        super("Part", DefinitionsHelper.append(null, new Columns[]{new MmsPartColumns(), new BaseColumns()}));
    }

    @Override
    public Uri getBaseUri()
    {
        return Uri.parse("content://mms/part");
    }

    /**
     * getViews is not overridden here, so whatever the parent returns applies to this table.
     */
    @Override
    public String[] getIndexColumns()
    {
        return new String[]
        {
            "_id"
        };
    }

    @Override
    public boolean isMediaTable()
    {
        return true;
    }
}
