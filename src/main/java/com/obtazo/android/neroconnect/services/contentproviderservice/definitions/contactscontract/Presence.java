/*
 * Defines the Presence table from StatusColumns and PresenceColumns, read from the platform
 * Presence URI and keyed on "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

/**
 * 
 * This class is a definition for the Presence table.
 * 
 */
public class Presence extends DatabaseDefinitionTable
{
	public Presence() throws ServiceException
	{
		// Takes the same two column sets as StatusUpdates, but with no BaseColumns merged in.
		super("Presence", DefinitionsHelper.append(null, new StatusColumns(), new PresenceColumns()));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Presence.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		// Differs from StatusUpdates, which keys the same column sets on "presence_data_id"
		// instead.
		final String[] columns = new String[] { "_id" };
		return columns;
	}
}
