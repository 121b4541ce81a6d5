/*
 * Describes the system settings table of the Android Settings provider as name and value columns
 * plus base columns, keyed by _id. Its base URI is Settings.System.CONTENT_URI.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.settings;

import android.net.Uri;
import android.provider.Settings;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.NameValueColumns;
import com.obtazo.android.webservice.exception.ServiceException;

/**
 * Inside this package the simple name System refers to this class, so java.lang.System would need
 * its full name.
 */
public class System extends DatabaseDefinitionTable
{
    public System() throws ServiceException
    {
        // The column groups and their order are the same as in Secure. Only the table name and the
        // URI differ.
        super("System", DefinitionsHelper.append(null, new Columns[]{new NameValueColumns(), new BaseColumns()}));
    }

    @Override
    public Uri getBaseUri()
    {
        return Settings.System.CONTENT_URI;
    }

    @Override
    public String[] getIndexColumns()
    {
        // A new array is returned on each call, with the native _id as the only index column.
        return new String[]
        {
            "_id"
        };
    }
}
