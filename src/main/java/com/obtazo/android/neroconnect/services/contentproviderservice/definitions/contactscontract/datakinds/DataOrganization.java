/*
 * Defines organization rows as the table "Data.Organization". It reads from the generic Data URI,
 * and getWhereClause limits the result to rows whose mimetype is the organization item type.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataOrganization extends DataKind
{
	public DataOrganization() throws ServiceException
	{
		// The kind id "Organization" yields the table name "Data.Organization" in DataKind. The
		// organization and joined data columns start from a null list.
		super("Organization", DefinitionsHelper.append(null, new Columns[] { new DataOrganizationColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String getWhereClause()
	{
		// The Data URI serves all kinds, so this condition is what keeps other rows out of the
		// organization table.
		return "\"mimetype\" = \"vnd.android.cursor.item/organization\"";
	}
}
