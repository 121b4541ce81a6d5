/*
 * Builds an outgoing HTTP request. The method and target are held as strings, next to the headers
 * and version kept by IHttpMsg. serialize turns them into the request line, the header lines and a
 * blank line, as UTF-8 bytes. The method name can be set directly or taken from the Method enum
 * through toMethodStr.
 */
package com.obtazo.android.http;

import java.io.UnsupportedEncodingException;

public class HttpRequest extends IHttpMsg {
	  public static final String sGET = "GET";
	  public static final String sPOST = "POST";
	  public static final String sHEAD = "HEAD";
	  
	  public static final String sOPTIONS = "OPTIONS";
	  public static final String sPROPFIND = "PROPFIND";
	  public static final String sPROPPATCH = "PROPPATCH";
	  public static final String sMKCOL = "MKCOL";
	  public static final String sDELETE = "DELETE";
	  public static final String sPUT = "PUT";
	  public static final String sCOPY = "COPY";
	  public static final String sMOVE = "MOVE";
	  public static final String sLOCK = "LOCK";
	  public static final String sUNLOCK = "UNLOCK";
	  public static final String sCONNECT = "CONNECT";
	  public static final String sTRACE = "TRACE";

	  enum Method
	  { 
		UNKNOWN, 
		OPTIONS,
		GET,
		POST,
		CONNECT,
		DELETE,
		PUT,
		HEAD,
		TRACE,
		PROPFIND,
		PROPPATCH,
		MKCOL,
		COPY,
		MOVE,
		LOCK,
		UNLOCK;
	  };
	  
	  
	  private String	msMethod = null;
	  private String	msRequestUrl = null;
	  
	  public String getMethod() {
		  return msMethod;
	  }
	  public void setMethod(String method){
		 msMethod = method;
	  }
	  
	  /**
	   * Only eight values are mapped. UNKNOWN, PROPFIND, PROPPATCH, MKCOL, COPY, MOVE, LOCK and
	   * UNLOCK all give null.
	   */
	  public static String toMethodStr(Method m) {
	  	switch (m) {
		  	case OPTIONS:
				return sOPTIONS;
			case GET:
				return sGET;
			case POST:
				return sPOST;
			case CONNECT:
				return sCONNECT;
			case DELETE:
				return sDELETE;
			case PUT:
				return sPUT;
			case HEAD:
				return sHEAD;
			case TRACE:
				return sTRACE;
			default:
				return null;
		  }
	  }
	  
	  /**
	   * A null url is refused and keeps the previous value; any other string is stored exactly as
	   * given.
	   */
	  public boolean setRequestUrl(String url) {
		  if (url == null)
			  return false;
		  msRequestUrl = url;
		  return true;
	  }
	  public String getRequestUrl() {
		  return 	msRequestUrl;
	  }
	  
	  @Override
	  public byte[] serialize() {
		  StringBuffer 	buf = new StringBuffer();
		  
		  // Null is returned when the method, the target or a known version is missing, so an
		  // incomplete request produces no bytes.
		  if (msMethod == null)
			  return null;
		  if (msRequestUrl == null)
			  return null;
		  
		  String	v = CommonDefines.toVersionStr(getVersion());
		  
		  if (v == null)
			  return null;
		  
		  // Example with the default version: "GET /index.html HTTP/1.0" plus CRLF, then one line
		  // per header value, then the empty line.
		  buf.append(msMethod);
		  buf.append(" ");
		  buf.append(msRequestUrl);
		  buf.append(" ");
		  buf.append(v);
		  buf.append(CommonDefines.CRLF);
		  serializeHeaders(buf);
		  buf.append(CommonDefines.CRLF);
		  
		  try {
			return buf.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	  }
	  
}
