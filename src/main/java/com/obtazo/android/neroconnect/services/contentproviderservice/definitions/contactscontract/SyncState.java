/*
 * Defines the SyncState table from SyncStateColumns plus BaseColumns. Rows come from the platform
 * SyncState URI and are keyed on "_id".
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
 * This class is a definition for the SyncState table.
 * 
 */
public class SyncState extends DatabaseDefinitionTable
{
	public SyncState() throws ServiceException
	{
		// SyncStateColumns goes first and BaseColumns second in the merge; a ServiceException from
		// either step reaches the caller.
		super("SyncState", DefinitionsHelper.append(null, new SyncStateColumns() , new BaseColumns()));
	}

	
	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.SyncState.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		// Sync state rows are keyed on the "_id" from BaseColumns.
		final String[] columns = new String[] { "_id" };
		return columns;
	}
}
