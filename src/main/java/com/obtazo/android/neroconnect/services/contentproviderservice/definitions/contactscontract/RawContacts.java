/*
 * Defines the RawContacts table and its two child paths. The constructor merges the raw-contact,
 * option, sync and base column sets. It then registers the "data" and "entity" twigs, so requests
 * can reach rows under a single raw contact. Rows come from the platform RawContacts URI and are
 * keyed on "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

/**
 * 
 * This class is a definition for the RawContacts table.
 * 
 */
public class RawContacts extends DatabaseDefinitionTable
{
	public RawContacts() throws ServiceException
	{
		// The base class has to be set up with the merged columns before any twig can be attached
		// to it.
		super("RawContacts", DefinitionsHelper.append(null,
														new RawContactsColumns(), 
														new ContactOptionsColumns(), 
														new SyncColumns(), 
														new BaseSyncColumns(), 
														new BaseColumns()));
		// Registers the "data" child path, whose rows carry DataColumns.
		addTwig(new RawContactsDataTwigDefinitions());
		// Registers the "entity" child path as a second twig, after the data twig.
		addTwig(new RawContactsEntityTwigDefinitions());
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.RawContacts.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		// The raw contact "_id" is the index that both twigs follow.
		final String[] columns = new String[] { "_id" };
		return columns;
	}
}
