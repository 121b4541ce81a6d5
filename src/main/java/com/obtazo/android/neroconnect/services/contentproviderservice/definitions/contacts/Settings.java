/*
 * Describes the contacts settings table named "Settings", with SettingsColumns and BaseColumns as
 * its column set. Its base URI is the platform settings URI, no views are declared here, and "_id"
 * is its index column.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import android.net.Uri;
import android.provider.Contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

/**
 * Settings table.
 */
public class Settings extends DatabaseDefinitionTable {
    public Settings() throws ServiceException {
        super("Settings", DefinitionsHelper.append(null, new Columns[] {
                        new SettingsColumns(), 
                        new BaseColumns()}));
        
    }
    
    /**
     * This getUri is private, unlike the public getUri of the other contacts tables, so only this
     * class can call it.
     */
    private static Uri getUri() {
        return Contacts.Settings.CONTENT_URI;
    }

    @Override
    public Uri getBaseUri() {
        return getUri();
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] {"_id"};
    }    
}
