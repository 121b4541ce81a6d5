/*
 * Describes the user dictionary words table under the name "Words": its column groups, its content
 * URI from the platform's UserDictionary provider, and its single index column.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.dictionary;

import android.net.Uri;
import android.provider.UserDictionary;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.BaseColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTable;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsHelper;
import com.obtazo.android.webservice.exception.ServiceException;

/**
 * Table name: Dictionary.Words
 */
public class Words extends DatabaseDefinitionTable {

	public Words() throws ServiceException {
		// The Columns[] array goes to the varargs append overload, which starts from null, creates
		// a new Vector and adds WordsColumns, then BaseColumns, in that order.
		super("Words", DefinitionsHelper.append(null, new Columns[] {
				new WordsColumns(),
				new BaseColumns()
		}));
	}
	
	@Override
	public Uri getBaseUri() {
		return UserDictionary.Words.CONTENT_URI;
	}

	@Override
	public String[] getIndexColumns() {
		return new String[] {
				"_id"
		};
	}
}
