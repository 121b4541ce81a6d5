/*
 * Describes the contacts extensions table named "Extensions", built from ExtensionsColumns and
 * BaseColumns. The static getUri returns the platform extensions URI, and getBaseUri returns the
 * same URI. No extra views are declared here, and rows are indexed by "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contacts;

import android.net.Uri;
import android.provider.Contacts;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class Extensions extends DatabaseDefinitionTable {
	public Extensions() throws ServiceException {
		super("Extensions", DefinitionsHelper.append(null, new Columns[] { new ExtensionsColumns(), new BaseColumns() }));
	}

	/**
	 * Because it is static, it gives the URI without constructing the table, whose constructor can
	 * throw ServiceException.
	 */
	public static Uri getUri() {
		return Contacts.Extensions.CONTENT_URI;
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
