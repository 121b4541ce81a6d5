/*
 * Defines the email rows of the contacts provider as the table "Data.Email", read from the
 * provider's email-specific URI. Because that URI already yields only email rows, this class does
 * not override getWhereClause, unlike the kinds that read from the generic Data URI.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataEmail extends DataKind
{
	public DataEmail() throws ServiceException
	{
		// Passes null as the starting list, so the column sets come only from the email columns
		// and the joined data columns; DataKind then adds the sets shared by every kind.
		super("Email", DefinitionsHelper.append(null, new Columns[] { new DataEmailColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	}
}
