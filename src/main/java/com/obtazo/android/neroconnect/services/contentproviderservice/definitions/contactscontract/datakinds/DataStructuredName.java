/*
 * Defines structured name rows as the table "Data.StructuredName". It reads the generic Data URI
 * and relies on getWhereClause to keep only rows whose mimetype is the name item type.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataStructuredName extends DataKind
{
	public DataStructuredName() throws ServiceException
	{
		// Starts from null with the structured name and joined data columns. DataKind adds the
		// shared sets and the "Data." table prefix.
		super("StructuredName", DefinitionsHelper.append(null, new Columns[] { new DataStructuredNameColumns(), new DataColumnsWithJoinsColumns() }));
	}

	 @Override
	 public Uri getBaseUri() {
	 return ContactsContract.Data.CONTENT_URI;
	 }

	 @Override
	 public String getWhereClause() {
	 // The mimetype here is the name item type, not a value built from the class name. This
	 // condition alone separates name rows from the other kinds on the Data URI.
	 return "\"mimetype\" = \"vnd.android.cursor.item/name\"";
	 }
}
