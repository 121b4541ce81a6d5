/*
 * Defines the Data table, whose columns are DataColumns plus BaseColumns. Rows come from the
 * platform Data URI and are keyed on "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class Data extends DatabaseDefinitionTable
{
	public Data() throws ServiceException
	{
		// The merge starts from null and takes the two sets in this order; a ServiceException from
		// it or from the base constructor reaches the caller.
		super("Data", DefinitionsHelper.append(null, new DataColumns(), new BaseColumns()));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		// Single key column, the same one used by the other base-column tables here.
		final String[] columns = new String[] { "_id" };
		return columns;
	}
}
