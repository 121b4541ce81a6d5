/*
 * Defines relation rows as the table "Data.Relation", taken from the generic Data URI.
 * getWhereClause filters them down to the relation mimetype.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataRelation extends DataKind
{
	public DataRelation() throws ServiceException
	{
		// The id "Relation" becomes "Data.Relation". The relation and joined data column sets form
		// the starting list for DataKind.
		super("Relation", DefinitionsHelper.append(null, new Columns[] { new DataRelationColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String getWhereClause()
	{
		// Keeps only relation rows from the shared Data URI. Without it, rows of every kind would
		// be read as relations.
		return "\"mimetype\" = \"vnd.android.cursor.item/relation\"";
	}

}
