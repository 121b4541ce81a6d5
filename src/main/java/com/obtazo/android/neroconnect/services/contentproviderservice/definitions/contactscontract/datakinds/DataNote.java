/*
 * Defines note rows as the table "Data.Note". It reads the generic Data URI and narrows it to the
 * note mimetype, so the note columns map only onto note rows.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import android.net.Uri;
import android.provider.ContactsContract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumnsWithJoinsColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class DataNote extends DataKind
{
	public DataNote() throws ServiceException
	{
		// The note column set and the joined data columns form the subclass part of the column
		// list. DataKind then adds the kind, data and base sets.
		super("Note", DefinitionsHelper.append(null, new Columns[] { new DataNoteColumns(), new DataColumnsWithJoinsColumns() }));
	}

	@Override
	public Uri getBaseUri()
	{
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	public String getWhereClause()
	{
		// Filters the shared Data rows down to notes. Removing it would mix in every other kind.
		return "\"mimetype\" = \"vnd.android.cursor.item/note\"";
	}
}
