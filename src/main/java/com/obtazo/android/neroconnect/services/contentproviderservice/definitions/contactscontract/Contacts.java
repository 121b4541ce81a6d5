/*
 * Defines the Contacts table for the contact service: its column set merges ContactsColumns,
 * ContactOptionsColumns, ContactStatusColumns and BaseColumns, rows are read from the platform
 * Contacts URI, and "_id" is the row key.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class Contacts extends DatabaseDefinitionTable
{
	public Contacts() throws ServiceException
	{
		// Starts from null and merges the four column sets in the order given; any
		// ServiceException from building them or from the base constructor reaches the caller.
		super("Contacts", DefinitionsHelper.append(	null, 
													new ContactsColumns(), 
													new ContactOptionsColumns(), 
													new ContactStatusColumns(),
													new BaseColumns()));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Contacts.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		// The single key column for Contacts rows.
		final String[] columns = new String[] { "_id" };
		return columns;
	}
}
