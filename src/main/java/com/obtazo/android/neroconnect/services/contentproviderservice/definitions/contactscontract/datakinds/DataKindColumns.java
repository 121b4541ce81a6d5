/*
 * Maps the generic names DATA, TYPE and LABEL onto the provider's native data1, data2 and data3
 * columns, and forces all three into string data mode.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.contactscontract.datakinds;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Columns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;

import java.util.HashMap;
import java.util.Map;

public class DataKindColumns implements Columns
{

	@Override
	public String[] getColumnNames()
	{
		// Names pair with getNativeColumns by position: DATA goes to data1, TYPE to data2 and
		// LABEL to data3. Both arrays must keep the same length and order.
		return new String[] { "DATA", "TYPE", "LABEL" };
	}

	@Override
	public String[] getNativeColumns()
	{
		return new String[] { "data1", "data2", "data3" };
	}

	@Override
	public Map<String, Integer> getForcedDataModes()
	{
		// A new map is built on every call, so a caller that changes it does not affect later
		// calls.
		Map<String, Integer> forcedModes = new HashMap<String, Integer>();

		forcedModes.put("data1", Definitions.DATA_MODE_STRING);
		forcedModes.put("data2", Definitions.DATA_MODE_STRING);
		forcedModes.put("data3", Definitions.DATA_MODE_STRING);

		return forcedModes;
	}
}
