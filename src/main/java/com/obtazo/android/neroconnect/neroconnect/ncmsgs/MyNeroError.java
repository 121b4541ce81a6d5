/*
 * Holds one error element of a response, with code, message and field strings. toString joins the
 * code and the message, so code E1 with message bad input gives "E1: bad input", and a missing
 * part prints as null.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "error", namespace = "")
public class MyNeroError {
	public MyNeroError() {
		this.code = null;
	}

	@XmlElement(name = "code")
	public String code;

	@XmlElement(name = "message")
	public String message;

	@XmlElement(name = "field")
	public String field;
	
	@Override
	public String toString() {
		return code + ": " + message;  
	}
}
