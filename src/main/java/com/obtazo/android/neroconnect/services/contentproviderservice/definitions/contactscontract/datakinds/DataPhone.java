/*
 * Defines phone number rows as the table "Data.Phone", read from the provider's phone-specific
 * URI. That URI already limits rows to phone entries, so no where clause is overridden here.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataPhone extends DataKind
{
	public DataPhone() throws ServiceException
	{
		// Hands up the phone columns and the joined data columns, starting from null. DataKind
		// adds the shared column sets and builds the table name.
		super("Phone", DefinitionsHelper.append(null, new Columns[] { new DataPhoneColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}
}
