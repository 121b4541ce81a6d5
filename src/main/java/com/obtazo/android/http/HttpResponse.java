/*
 * Builds an outgoing HTTP response. serialize writes the status line from the version, the numeric
 * code and the reason text. It then adds the shared header lines and the closing blank line,
 * encoded as UTF-8.
 */
package com.obtazo.android.http;

public class HttpResponse extends IHttpMsg {
	/**
	 * The code stays 0 until it is set.
	 */
	private int		miStatusCode = 0;
	private String	msText = null;
	
	public void setStatusCode(int code) {
		miStatusCode = code;
	}

	/**
	 * Non-numeric input returns false and keeps the previous code.
	 */
	public boolean setStatusCode(String code) {
		try {
			setStatusCode(Integer.parseInt(code));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	public int getStatusCode() {
		return miStatusCode;
	}
	
	public void setStatusText(String text) {
		msText = text;
	}
	
	public String getStatusText() {
		return msText;
	}

	@Override
	public byte[] serialize() {
		StringBuffer	buf = new StringBuffer();
		String	v = CommonDefines.toVersionStr(getVersion());
		
		if (v == null)
			return null;
		
		buf.append(v);
		buf.append(" ");
		buf.append(getStatusCode());
		buf.append(" ");
		// A missing reason still keeps the space before it, so an empty response starts "HTTP/1.0
		// 0 ".
		buf.append(msText != null ? msText : "");
		buf.append(CommonDefines.CRLF);
		
		serializeHeaders(buf);
		
		buf.append(CommonDefines.CRLF);
		
		try {
			return buf.toString().getBytes("UTF-8");
		} catch (Exception e) {
		}
		
		return null;
	}
	
	
}
