/*
 * Defines the RawContactsEntity view: raw-contact fields joined with data fields. It merges four
 * column sets, reads from the platform RawContactsEntity URI, and uses a two-column key.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class RawContactsEntity extends DatabaseDefinitionTable
{
	public RawContactsEntity() throws ServiceException
	{
		// RawContactsEntityColumns comes before RawContactsColumns, DataColumns and BaseColumns in
		// the merge order.
		super(	"RawContactsEntity", 
				DefinitionsHelper.append(	null, 
											new RawContactsEntityColumns(), 
											new RawContactsColumns(), 
											new DataColumns(), 
											new BaseColumns()));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.RawContactsEntity.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		// Each row pairs one raw contact with one of its data rows, so "_id" repeats across rows;
		// adding "data_id" makes each key distinct.
		final String[] columns = new String[] { "_id", "data_id" };
		return columns;
	}
}
