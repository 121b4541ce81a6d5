/*
 * Defines a second view of the platform Data URI named "DataWithJoins". It uses only
 * DataColumnsWithJoinsColumns and keys its rows on "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataWithJoins extends DatabaseDefinitionTable
{
	public DataWithJoins() throws ServiceException
	{
		// Unlike Data, no BaseColumns are merged in, so "_id" must come from the joined column
		// set.
		super("DataWithJoins", DefinitionsHelper.append(null, new DataColumnsWithJoinsColumns()));
	}

	@Override
	public Uri getBaseUri()
	{
		// Shares its URI with Data; the two definitions differ only in name and columns.
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		final String[] columns = new String[] { "_id" };
		return columns;
	}
}
