package com.obtazo.android.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpResponse;

public class HttpUtils{
	private static final String LOG_TAG = HttpUtils.class.getSimpleName();
	
	public static final String HDR_CONTENT_TYPE = "CONTENT-TYPE";
	public static final String HDR_CONTENT_LENGTH = "CONTENT-LENGTH";
	public static final String HDR_CONTENT_DISPOSITION = "CONTENT-DISPOSITION";
	public static final String HDR_REFERER = "REFERER";
	public static final String HDR_ATTR_FILENAME = "filename";
	public static final String HDR_ATTR_BOUNDARY = "boundary";
	public static final String HDR_ATTR_NAME = "name";
	
	
	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Replaces search strings in data with replace strings
	 * 
	 * @param aData
	 *            - The data
	 * @param aSearch
	 *            - Search string
	 * @param aReplace
	 *            - Replace string
	 * @return data with replacements made
	 */
	public static String replaceAll(String aData, String aSearch,
			String aReplace) {
		int startIndex = aData.lastIndexOf(aSearch);
		if (startIndex == -1)
			return aData;
		StringBuffer sb = new StringBuffer(aData);
		sb.replace(startIndex, startIndex + aSearch.length(), aReplace);
		while ((startIndex = aData.lastIndexOf(aSearch, startIndex - Math.max(1, aSearch.length()))) != -1) {
			sb.replace(startIndex, startIndex + aSearch.length(), aReplace);
		}
		return sb.toString();
	}
	
	/**
	 * Parses a HTTP header and return attributes as a Hashtable.
	 * 
	 * @param header
	 *            The HTTP header to parse, attributes are separated with
	 *            Carriage Return and Line Feed ("\r\n")
	 * 
	 * @return Hashtable with attributes
	 */
	public static Hashtable<String, String> parseHTTPHeader(String header) {
		Hashtable<String, String> table = new Hashtable<String, String>();

		String[] strings = StringUtils.splitString(header, "\r\n");
		for (int i = 0; i < strings.length; ++i) {
			int ind = strings[i].indexOf(": ");
			if (ind > 0) {
				String key = strings[i].substring(0, ind).toUpperCase();
				String value = strings[i].substring(ind + 2);
				table.put(key, value);
			} else {
				Log.i(LOG_TAG, String.format("parseHTTPHeader() missing \":\" in \"%s\"",strings[i]));
			}
		}
		return table;
	}

	/**
	 * Parses a HTTP header attributes and return attributes in a Hashtable. <p>
	 * 
	 * @param attributes
	 *            The HTTP header attributes to parse, attributes are separated 
	 *            with semicolon (";")
	 * @return Hashtable with attributes
	 * 
	 * 
	 */
	public static Hashtable<String, String> parseHTTPHeaderAttributes(
			String attributes) {
		return parseHTTPHeaderAttributes(StringUtils.splitString(attributes,";"));
	}	

	
	/**
	 * Parses a HTTP header attributes and return attributes in a Hashtable.<p>
	 * 
	 * @param attributes The HTTP header attributes as an array
	 * @return Hashtable with attributes
	 * 
	 * 
	 */
	public static Hashtable<String, String> parseHTTPHeaderAttributes(String attributes[]) {
		Hashtable<String, String> table = new Hashtable<String, String>();

		for (int i = 0; i < attributes.length; ++i) {
			String key;
			String value="";
			String attr = attributes[i].trim();
			int ind = attr.indexOf("=");
			if (ind > 0) {
				key = attr.substring(0, ind);
				value = attr.substring(ind + 1);
			}else{
				key=attr;
			}
			table.put(trimQuotes(key,"\""), trimQuotes(value, "\""));
		}
		return table;
	}
	

	
	/**
	 * Writes data from a ByteArrayOutputStream to a file
	 * 
	 * @param data
	 *            Data to write
	 * @param filepath
	 *            Path of file to write data to
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void toFile(ByteArrayOutputStream data, String filepath)	throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(filepath);
		try {
			data.writeTo(fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}
	
	public static void sendErrorResponse(HttpResponse aResponse, int errorCode, Throwable e) {
        // Try to get a usable error message
        // Throwables may have several causes below with empty
        // error messages. Let's use the one with some text.
        while(e!=null && e.getMessage() == null && e.getCause() != null) {
        	e = e.getCause();
        }
        
		sendErrorResponse(aResponse, errorCode, (e!=null) ? e.getLocalizedMessage() : null);
	}

	public static void sendErrorResponse(HttpResponse aResponse, int errorCode, String aReasonPhrase) {
	    aResponse.setStatusLine(aResponse.getProtocolVersion(), errorCode, aReasonPhrase);
	    aResponse.setEntity(null);
	}
	
    public static Map<String, String> getQueryMap(String query)  {
        if (query == null) 
        		return new HashMap<String, String>();
        String[] params = StringUtils.splitString(query, "&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String[] vals = StringUtils.splitString(param, "=", 2);
            String name = URLDecoder.decode(vals[0]);
            String value = vals.length > 1 ? URLDecoder.decode(vals[1]) : null;
            map.put(name, value);
        }
        return map;
    }
    
	/**
	 * Take a string and return the referer if present.
	 * 
	 * @param dataString
	 * 
	 * @return Referer-string
	 */
	public static String getReferer(String dataString) {
		return getHeader(dataString, HDR_REFERER);
	}
	
	public static String getContentLength(String dataString){
		return getHeader(dataString, HDR_CONTENT_LENGTH);
	}

	
	public static String getHeader(String aHeader, String aSeek){
		int pos = aHeader.indexOf(aSeek+": ");
		if (pos != -1) {
			return aHeader.substring(pos+aSeek.length()+2);
		} 
		return null;
	}
	
	public static String trimQuotes(final String aS, final String quotes) {
		String s = aS;
		while (s!=null && s.length() >= 2*quotes.length() && s.startsWith(quotes) && s.endsWith(quotes)){
			s = s.substring(quotes.length(),s.length()-quotes.length());
		}
		return s;
	}
}
