/*
 * Describes the "entity" child path under a raw contact. Its name is "ENTITY", its columns are
 * DataColumns plus BaseColumns, it is keyed on "_id", and it follows the parent's index.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTwig;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

public class RawContactsEntityTwigDefinitions extends DatabaseDefinitionTwig
{
	/**
	 * Passed to the base class as the twig name; getTwig returns the lowercase form instead.
	 */
	private static final String	NAME	= "ENTITY";

	/**
	 * Protected like the data twig, and created by RawContacts right after it.
	 */
	protected RawContactsEntityTwigDefinitions() throws ServiceException
	{
		super(	NAME, 
				DefinitionsHelper.append(null, new DataColumns(), new BaseColumns()),
				new String[] { "_id" });
	}

	@Override
	public String getTwig()
	{
		// The path segment that sets this twig apart from the "data" twig, which has the same
		// columns.
		return "entity";
	}

	@Override
	public boolean isFollowingIndex()
	{
		// Always true, the same as for the data twig.
		return true;
	}
}
