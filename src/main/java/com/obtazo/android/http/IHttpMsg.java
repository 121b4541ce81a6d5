/*
 * Base for HTTP messages, holding their headers and protocol version. All headers live in one map
 * keyed by the upper-cased name, and each key holds its values in the order they were added.
 * Lookups therefore ignore case, and repeated headers are kept. Subclasses write their own first
 * line, call serializeHeaders and then append the final CRLF.
 */
package com.obtazo.android.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public abstract class IHttpMsg {
	private Map<String, List<String>>	mHeaders = new HashMap<String, List<String>>();
	
	/**
	 * New messages default to HTTP/1.0.
	 */
	private CommonDefines.Version	mVersion = CommonDefines.Version.Http_1_0;

	
	/**
	 * The line is split at the first colon only, so "Host: a:80" gives the name Host and the value
	 * a:80. A line without a colon returns false and adds nothing.
	 */
	public boolean addHeader(String headerStr) {
		int			pos = headerStr.indexOf(':');
		String		name;
		String		value;

		if (pos < 0)
			return false;
		
		name = headerStr.substring(0, pos);
		name = name.trim();
		// A colon as the last char gives an empty value.
		value = pos < headerStr.length() - 1 ? headerStr.substring(pos + 1) : "";
		value = value.trim();
		addHeader(name, value);
		return true;
	}
	
	public void addHeader(String attr, String val) {
		if (attr == null) {
			return;
		}
		
		// Upper-casing makes Content-Type and content-type the same key.
		String		key = attr.toUpperCase();
		List<String>	list = mHeaders.get(key);
		if (list == null) {
			list = new Vector<String>();
			mHeaders.put(key, list);
		}

		// Null values are stored too, and repeats are appended rather than merged.
		list.add(val);
	}
	
	public void setHeader(String attr, String val) {
		if (attr == null) {
			return;
		}
		
		String			key = attr.toUpperCase();
		List<String>	list = mHeaders.get(key);
		if (list == null) {
			list = new Vector<String>();
			mHeaders.put(key, list);
		} else {
			// Every earlier value is dropped, so exactly one remains.
			list.clear();
		}

		list.add(val);
	}
	
	public String getHeader(String attr) {
		if (attr == null) {
			return null;
		}
		
		String		key = attr.toUpperCase();
		List<String>	list = mHeaders.get(key);
		// The first value is returned. No stored list is ever empty, because each list gets a
		// value as soon as it is created.
		if (list == null)
			return null;
		else
			return list.get(0);
	}
	
	public String getHeader(String attr, int idx) {
		if (attr == null) {
			return null;
		}
		
		String		key = attr.toUpperCase();
		List<String>	list = mHeaders.get(key);
		if (list == null || idx >= list.size())
			return null;
		else
			return list.get(idx);
	}
	
	public String[] getHeaders(String attr) {
		if (attr == null) {
			return null;
		}
		
		String		key = attr.toUpperCase();
		List<String>	list = mHeaders.get(key);
		if (list == null)
			return null;
		else
			return list.toArray(new String[0]);
	}
	
	/**
	 * Names come back in upper case.
	 */
	public Set<String> getAllHeaders() {
		return mHeaders.keySet();
	}
	
	public boolean hasHeader(String attr) {
		return attr != null && mHeaders.get(attr.toUpperCase()) != null;
	}
	
	/**
	 * -1 is returned when the header is absent or not a decimal integer.
	 */
	public int getContentLength() {
		String	l = getHeader("CONTENT-LENGTH");
		
		if (l == null)
			return -1;
		try 
		{
			return Integer.parseInt(l);
		} catch (NumberFormatException e)
		{
			return -1;
		}
	}
	
	public void setVersion(CommonDefines.Version v) {
		mVersion = v;
	}
	
	public void setVersion(String ver) {
		if (ver == null)
			return;
		
		String	str = ver.toUpperCase();
		
		// Matching ignores case. Any other string sets unknown, which makes both serialize methods
		// return null.
		if (str.equals("HTTP/1.0")) {
			mVersion = CommonDefines.Version.Http_1_0;
		} else if (str.equals("HTTP/1.1")) {
			mVersion = CommonDefines.Version.Http_1_1;
		} else {
			mVersion = CommonDefines.Version.unknown;
		}
	}
	
	public CommonDefines.Version getVersion() {
		return mVersion;
	}
	
	/**
	 * Writes one "NAME: value" line with CRLF for each stored value. Header order follows HashMap
	 * iteration, not insertion order.
	 */
	protected void serializeHeaders(StringBuffer buf) {
		Set<Map.Entry<String, List<String>>>	s = mHeaders.entrySet();
		Iterator<Map.Entry<String,List<String>>>	it = s.iterator();
		int					i;
		
		while (it.hasNext()) {
			Map.Entry<String, List<String>> entry = it.next();
			String				attr = entry.getKey();
			List<String>		l = entry.getValue();
			String				val;
			for (i = 0; i < l.size(); i++) {
				val = l.get(i);
				buf.append(attr);
				buf.append(": ");
				buf.append(val);
				buf.append(CommonDefines.CRLF);
			}
		}
	}
	
	public abstract byte[] serialize();
	
}
