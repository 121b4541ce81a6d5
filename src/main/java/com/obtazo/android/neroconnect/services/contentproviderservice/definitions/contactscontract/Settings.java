/*
 * Defines the Settings table from SettingsColumns plus BaseColumns. Rows come from the platform
 * Settings URI and are keyed on "account_name" rather than "_id".
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class Settings extends DatabaseDefinitionTable
{
	public Settings() throws ServiceException
	{
		// BaseColumns is merged in here, but the key below does not use "_id".
		super("Settings", DefinitionsHelper.append(	null, 
				new SettingsColumns(),
				new BaseColumns()));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Settings.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns()
	{
		// Settings rows are per account, so the account name is their lookup key.
		final String[] columns = new String[] { "account_name" };
		return columns;
	}
}
