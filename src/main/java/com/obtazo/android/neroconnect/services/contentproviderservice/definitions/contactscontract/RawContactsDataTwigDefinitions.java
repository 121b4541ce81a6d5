/*
 * Describes the "data" child path under a raw contact. Its name is "DATA", its columns are
 * DataColumns plus BaseColumns, its key is "_id", and it follows the parent's index.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTwig;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class RawContactsDataTwigDefinitions extends DatabaseDefinitionTwig
{
	/**
	 * Internal name handed to the base class; it differs in case from the path segment that
	 * getTwig returns.
	 */
	private static final String	NAME	= "DATA";

	/**
	 * Protected, so it can only be created from this package or a subclass; RawContacts creates
	 * it.
	 */
	protected RawContactsDataTwigDefinitions() throws ServiceException
	{
		super(	NAME, 
				DefinitionsHelper.append(null, 
				new DataColumns(), 
				new BaseColumns()), 
				new String[] { "_id" });
	}

	@Override
	public String getTwig()
	{
		// Lowercase path segment for this twig, as opposed to the uppercase NAME.
		return "data";
	}

	@Override
	public boolean isFollowingIndex()
	{
		// Constant true: this twig always sits after a parent row index, never on its own.
		return true;
	}
}
