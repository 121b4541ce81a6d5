/*
 * Defines the Groups table. Its columns merge GroupsColumns, SyncColumns, BaseSyncColumns and
 * BaseColumns. Rows come from the platform Groups URI and are keyed on "_id".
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
 * This class is a definition for the groups table
 * 
 */
public class Groups extends DatabaseDefinitionTable
{

	public Groups() throws ServiceException
	{
		// BaseSyncColumns adds the four SYNC1 to SYNC4 columns alongside the group and sync
		// fields; the sets are merged in the order listed.
		super("Groups", DefinitionsHelper.append(null, new GroupsColumns(), new SyncColumns(), new BaseSyncColumns(), new BaseColumns()));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Groups.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		// Groups rows are looked up by their base "_id" column alone.
		final String[] columns = new String[] { "_id" };
		return columns;
	}
}
