/*
 * Builds the joined data column set by handing seven column set instances, after a leading null,
 * to DefinitionsHelper.append and passing the result to CollectedColumns.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.CollectedColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;

/**
 * The columns of the data rows joined with their raw contact and contact
 * (android.provider.ContactsContract.DataColumnsWithJoins).
 */
public class DataColumnsWithJoinsColumns extends CollectedColumns {

	public DataColumnsWithJoinsColumns() {
		// The argument order fixes the order in which the seven sets reach append; the class
		// declares nothing beyond this constructor.
		super(DefinitionsHelper.append(null, new StatusColumns(), new RawContactsColumns(), new DataColumns(),
				new ContactsColumns(), new ContactStatusColumns(), new ContactOptionsColumns(), new BaseColumns()));
	}
}
