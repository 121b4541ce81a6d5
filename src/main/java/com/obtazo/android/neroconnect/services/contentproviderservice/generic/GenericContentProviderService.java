package com.obtazo.android.neroconnect.services.contentproviderservice.generic;

import android.content.Context;
import android.net.Uri;

import com.obtazo.android.neroconnect.services.contentproviderservice.ContentProviderServiceQuery;
import com.obtazo.android.neroconnect.services.contentproviderservice.Database;
import com.obtazo.android.neroconnect.services.contentproviderservice.Row;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;
import com.obtazo.android.serializer.StringUtils;
import com.obtazo.android.webservice.RegisteredService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

@WebService
public class GenericContentProviderService implements RegisteredService {
	public static Logger log = Logger.getLogger(GenericContentProviderService.class.getSimpleName());
	
	/**
	 * Set once in the constructor and used only as the context for the provider query.
	 */
	protected final Context mContext;
	
/****************************************************************************
* Constructor / Destructor / Get / Set 
****************************************************************************/

	public GenericContentProviderService(Context context) {
		mContext = context;
	}

	@Override
	public void onRegister() {
	}

	@Override
	public void onUnregister() {
	}
	
	public void initialize()throws ServiceException{
	}

/****************************************************************************
* WebMethods
****************************************************************************/

	// query
	@WebMethod(readOnly=true)
	public Database query(
			@WebParam(name="uri") String uri,
			@WebParam(name="columns",optional=true) String columns,
			@WebParam(name="binColumns",optional=true) String binColumns,
			@WebParam(name="filter",optional=true,defaultValue="false") boolean filter)
			throws ServiceException {			
		String[] col = StringUtils.splitString(columns, ",");
		String[] bin = StringUtils.splitString(binColumns, ",");
		
		Map<String,String> cols = new HashMap<String,String>();
		Map<String,Integer> colTypes = new HashMap<String,Integer>();
		
		// Each requested name maps to itself. Binary names are added again below, so a name in
		// both lists ends up typed as a base64 blob.
		for(String c:col) cols.put(c,c);
		
		// binary columns get column type 1
		for(String b:bin) {
			cols.put(b,b);
			colTypes.put(b, Definitions.DATA_MODE_BASE64BLOB);
		}
		if(uri.startsWith("content://")){
			//do nothing
		} else if(uri.startsWith("//")){
			uri = "content:"+uri;
		} else {
			uri = "content://"+uri;
		}
		// filter=true selects the defined-columns level and false the raw-columns level.
		Database db = ContentProviderServiceQuery.doQueryUri(mContext, null, null, cols, colTypes, Uri.parse(uri), (filter ? Definitions.LEVEL_DEFINED_COLUMNS : Definitions.LEVEL_RAW_COLUMNS), 0, -1);
		Row[] rows = db.mRows;
		// Whatever level the query ran at, every non-null row is relabelled as raw before return,
		// and mInfos is cleared so it is not sent.
		if(rows!=null)
			for(Row r:rows)
				if(r!=null) r.mLevel = Definitions.LEVEL_RAW_COLUMNS;
		db.mInfos = null;
		return db;
	}
}
