/*
 * Defines nickname rows as the table "Data.Nickname". It takes rows from the generic Data URI and
 * keeps only those with the nickname mimetype through getWhereClause.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataNickname extends DataKind
{
	public DataNickname() throws ServiceException
	{
		// Starts from a null list and hands up the nickname and joined data column sets. DataKind
		// completes the list with the shared sets.
		super("Nickname", DefinitionsHelper.append(null, new Columns[] { new DataNicknameColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String getWhereClause()
	{
		// Without this condition the shared Data URI would return every kind's rows under the
		// nickname table.
		return "\"mimetype\" = \"vnd.android.cursor.item/nickname\"";
	}
}
