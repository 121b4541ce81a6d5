/*
 * Defines the contact event rows as the table "Data.Event". It reads from the generic Data URI,
 * and getWhereClause narrows that to event rows. The URI and the filter work as a pair.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataEvent extends DataKind
{
	public DataEvent() throws ServiceException
	{
		// The event columns are handed up with the joined data columns, starting from a null list;
		// DataKind adds the shared column sets on top.
		super("Event", DefinitionsHelper.append(null, new Columns[] { new DataEventColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String getWhereClause()
	{
		// The generic Data URI returns rows of every mimetype, so without this condition event
		// columns would be read from phone, email and other rows too.
		return "\"mimetype\" = \"vnd.android.cursor.item/contact_event\"";
	}

}
