/*
 * Lists the table definitions that make up the contacts-contract database when the device API
 * level allows it. getTableDefinitionClasses checks the level first: below API 5 it returns an
 * empty array, so no table is defined. Otherwise it copies the 22 classes from getClasses, in
 * order, into a new array. The copying keeps callers from sharing the array that getClasses
 * builds. getPrefix returns the name tag "ContactContracts" for this set of definitions.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import android.os.Build;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataEmail;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataEvent;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataGroupMembership;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataIm;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataNickname;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataNote;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataOrganization;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataPhone;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataPhoto;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataRelation;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataStructuredName;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataStructuredPostal;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds.DataWebsite;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinition;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.Vector;

public class ContactsContractDefinitions extends DatabaseDefinition
{

	public ContactsContractDefinitions() throws ServiceException
	{
		// Only passes on to the base constructor; a ServiceException from it reaches the caller.
		super();
	}

	@Override
	public String getPrefix()
	{
		// Constant label for this definition set, returned unchanged on every call.
		return "ContactContracts";
	}

	@Override
	protected Class<?>[] getTableDefinitionClasses()
	{
		// The ContactsContract API is only available from SDK level 5 on
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR)
		{
			// A fresh empty array on old devices means no table in this set gets defined.
			return new Class[] {};
		}

		// The Vector keeps insertion order, so the result lists classes in the same order as
		// getClasses.
		final Vector<Class<?>> vector = new Vector<Class<?>>();
		final Class<?>[] classes = getClasses();
		for (final Class<?> clazz : classes)
			vector.add(clazz);
		// Sizing the target array to vector.size() lets toArray fill it directly, with no second
		// allocation.
		return vector.toArray(new Class[vector.size()]);
	}

	/**
	 * Package-private so code in this package can read the full class list without the API-level
	 * check.
	 */
	Class<?>[] getClasses()
	{
		// Core tables come first, then the joined views, then one class per data kind; the order
		// is kept in the result of getTableDefinitionClasses.
		final Class<?>[] classes = new Class<?>[] { 
													RawContacts.class,
													Groups.class,
													Data.class,
													Settings.class,
													StatusUpdates.class,
													SyncState.class,
													Contacts.class,
													RawContactsEntity.class,
													DataWithJoins.class,
													DataEmail.class,
													DataEvent.class,
													DataGroupMembership.class,
													DataIm.class,
													DataNickname.class,
													DataNote.class,
													DataOrganization.class,
													DataPhone.class,
													DataPhoto.class,
													DataRelation.class,
													DataStructuredName.class,
													DataStructuredPostal.class,
													DataWebsite.class
		};
		return classes;
	}
}
