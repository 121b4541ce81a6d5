/*
 * Describes the four generic sync columns as a Columns set: getColumnNames gives the exposed
 * names, getNativeColumns the provider's own names, and getForcedDataModes adds no forced modes.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;

import java.util.HashMap;
import java.util.Map;

public class BaseSyncColumns implements Columns
{

	@Override
	public String[] getColumnNames()
	{
		// Positions match getNativeColumns, so "SYNC1" at index 0 pairs with "sync1" at index 0;
		// reordering one array without the other would mismatch them.
		final String[] columns = new String[] { "SYNC1","SYNC2","SYNC3","SYNC4"};
		return columns;
	}

	@Override
	public Map<String, Integer> getForcedDataModes()
	{
		// A new empty map on each call, so no sync column gets a forced data mode.
		final Map<String, Integer> dataModes = new HashMap<String, Integer>();
		return dataModes;
	}

	@Override
	public String[] getNativeColumns()
	{
		// Lowercase counterparts of getColumnNames, kept in the same order.
		final String[] nativeColumns = new String[] { "sync1","sync2","sync3","sync4" };
		return nativeColumns;
	}

}
