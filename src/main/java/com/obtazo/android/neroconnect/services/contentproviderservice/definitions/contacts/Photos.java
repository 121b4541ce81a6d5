/*
 * Describes the contacts photos table named "Photos", built from PhotosColumns and BaseColumns.
 * The static getUri returns the platform photos URI, and getBaseUri returns the same URI. No views
 * are declared in this class, and rows are indexed by "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import android.net.Uri;
import android.provider.Contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class Photos extends DatabaseDefinitionTable {
    public Photos() throws ServiceException {
        // The forced data modes for the photo columns come from PhotosColumns, which is first in
        // this array.
        super("Photos", DefinitionsHelper.append(null, new Columns[] { new PhotosColumns(), new BaseColumns() }));
    }

    public static Uri getUri() {
        return Contacts.Photos.CONTENT_URI;
    }
    
    @Override
    public Uri getBaseUri() {
        return getUri();
    }

    @Override
    public String[] getIndexColumns() {
        return new String[] { "_id" };
    }
}
