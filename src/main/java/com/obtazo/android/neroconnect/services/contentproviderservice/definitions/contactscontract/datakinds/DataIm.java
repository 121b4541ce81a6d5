/*
 * Defines instant messaging rows as the table "Data.Im", read from the generic Data URI.
 * getWhereClause picks out only rows whose mimetype is the IM item type.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataIm extends DataKind
{
	public DataIm() throws ServiceException
	{
		// The IM column set is passed first, with the joined data columns, and DataKind adds the
		// kind, data and base sets.
		super("Im", DefinitionsHelper.append(null, new Columns[] { new DataImColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	 public Uri getBaseUri() {
	 return ContactsContract.Data.CONTENT_URI;
	 }

	 @Override
	 public String getWhereClause() {
	 // Needed because the Data URI is shared by all kinds. This condition is what limits the table
	 // to IM rows.
	 return "\"mimetype\" = \"vnd.android.cursor.item/im\"";
	 }
}
