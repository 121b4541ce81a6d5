/*
 * Defines the StatusUpdates table from StatusColumns and PresenceColumns. Rows come from the
 * platform StatusUpdates URI and are keyed on "presence_data_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class StatusUpdates extends DatabaseDefinitionTable
{
	public StatusUpdates() throws ServiceException
	{
		// No BaseColumns are merged in, so no "_id" column is added here.
		super("StatusUpdates", DefinitionsHelper.append(	null, 
				new StatusColumns(), 
				new PresenceColumns()));
	}

	@Override
	public String[] getIndexColumns()
	{
		// The key is the data row that a status update belongs to, not a row id of its own.
		final String[] columns = new String[] { "presence_data_id" };
		return columns;
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.StatusUpdates.CONTENT_URI;
	}

}
