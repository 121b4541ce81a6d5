/*
 * Defines postal address rows as the table "Data.StructuredPostal", read from the provider's
 * postal-specific URI. That URI already returns only address rows, so getWhereClause is not
 * overridden.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataStructuredPostal extends DataKind
{
	public DataStructuredPostal() throws ServiceException
	{
		// Passes the postal columns and the joined data columns up from a null list. DataKind
		// completes the column list and names the table.
		super("StructuredPostal", DefinitionsHelper.append(null, new Columns[] { new DataStructuredPostalColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
	}
}
