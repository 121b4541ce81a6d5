/*
 * Names the kinds of transfer content. Builds a JSON reply describing one item of a given kind,
 * with its path, size, name and a success or fail result.
 */
package com.obtazo.android.kwiksync.entity;

import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public enum MimeType {
	browse,
	thumbnail,
	metadata,
	file,
	file_changed;
	
	/**
	 * A shortcut that always reports the result as success.
	 */
	public static JSONObject Parse(MimeType mimeType, String filePath, long size, String name) throws WifiSyncException {
		return Parse(mimeType, filePath, size, name, false);
	}
	
	public static JSONObject Parse(MimeType mimeType, String filePath, long size, String name, boolean fail) throws WifiSyncException {
		JSONObject rs = new JSONObject();
		try {
			// Null strings are written as empty strings, so the mimeType, filePath and name keys
			// are always present in the reply.
			if (mimeType == null)
				rs.put("mimeType", "");
			else 
				rs.put("mimeType", mimeType);
			
			if (filePath == null)
				rs.put("filePath", "");
			else
				rs.put("filePath", filePath);
			
			rs.put("size", size);
			
			if (name == null)
				rs.put("name", "");
			else
				rs.put("name", name);
			
			if (fail)
				rs.put("result", "fail");
			else
				rs.put("result", "success");
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error is rethrown as the app's own exception with a data-parse code, so
			// callers handle a single exception type.
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_JSON_DATA_PARSE);
		}
		
		return rs;
	}
}
