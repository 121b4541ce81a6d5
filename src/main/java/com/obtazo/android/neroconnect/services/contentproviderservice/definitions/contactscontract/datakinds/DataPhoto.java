/*
 * Defines photo rows as the table "Data.Photo". It reads the generic Data URI and keeps only rows
 * with the photo mimetype, so the photo column set applies only to those rows.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataPhoto extends DataKind
{
	public DataPhoto() throws ServiceException
	{
		// The photo column set goes up with the joined data columns. DataKind appends the kind,
		// data and base sets to this list.
		super("Photo", DefinitionsHelper.append(null, new Columns[] { new DataPhotoColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String getWhereClause()
	{
		// Needed because the generic Data URI mixes all kinds. Without it, non-photo rows would
		// appear in this table.
		return "\"mimetype\" = \"vnd.android.cursor.item/photo\"";
	}

}
