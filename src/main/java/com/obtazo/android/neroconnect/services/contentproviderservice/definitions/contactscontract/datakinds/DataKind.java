/*
 * Abstract base for the contacts data-kind table definitions. Each subclass gives a kind id and
 * its own column sets, and this class builds the table name and adds the column sets common to all
 * kinds. Every subclass in this package overrides getBaseUri, and those on the generic Data URI
 * also override getWhereClause.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.DataColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.Vector;

public abstract class DataKind extends DatabaseDefinitionTable
{
	public DataKind(String id, Vector<Columns> columnsClasses) throws ServiceException
	{
		// The table name is the id with "Data." in front, so "Phone" gives "Data.Phone". The
		// subclass's columns go to append together with the kind, data and base column sets.
		super("Data." + id, DefinitionsHelper.append(columnsClasses, new Columns[] { new DataKindColumns(), new DataColumns(), new BaseColumns() }));
	}

	@Override
	public String[] getIndexColumns()
	{
		// Rows are keyed by the provider's _id column alone.
		return new String[] { "_id" };
	}
}
