/*
 * Defines group membership rows as the table "Data.GroupMembership". It reads from the shared Data
 * URI and filters by mimetype, so only membership rows reach the columns declared by the group
 * membership column set.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataGroupMembership extends DataKind
{
	public DataGroupMembership() throws ServiceException
	{
		// The kind id "GroupMembership" becomes part of the table name in DataKind. The column
		// list starts from null and holds the membership and joined data columns.
		super("GroupMembership", DefinitionsHelper.append(null, new Columns[] { new DataGroupMembershipColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String getWhereClause()
	{
		// Restricts the generic Data rows to the group membership mimetype. Dropping it would mix
		// in rows of every other data kind.
		return "\"mimetype\" = \"vnd.android.cursor.item/group_membership\"";
	}

}
