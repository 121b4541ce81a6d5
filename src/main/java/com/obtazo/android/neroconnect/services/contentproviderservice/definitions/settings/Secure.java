/*
 * Describes the secure settings table of the Android Settings provider as name and value columns
 * plus base columns, with _id as the row key. It defines no views of its own, and the base URI is
 * the platform constant Settings.Secure.CONTENT_URI.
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

public class Secure extends DatabaseDefinitionTable
{
    public Secure() throws ServiceException
    {
        // NameValueColumns is shared with the System table, so these two tables expose the same
        // column layout.
        super("Secure", DefinitionsHelper.append(null, new Columns[]{new NameValueColumns(), new BaseColumns()}));
    }

    @Override
    public Uri getBaseUri()
    {
        // The URI comes from the platform constant rather than a parsed string, unlike the MMS
        // tables.
        return Settings.Secure.CONTENT_URI;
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
