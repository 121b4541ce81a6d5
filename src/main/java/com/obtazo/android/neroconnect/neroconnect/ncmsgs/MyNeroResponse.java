/*
 * The base response: a required status string and an errors element that holds repeated error
 * children, each read as a MyNeroError. Subclasses add their own data element, and errors starts
 * as null.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Collection;

@XmlRootElement(name = "response", namespace = "")
public class MyNeroResponse {

	@XmlElement(name = "status", required = true)
	public String status;
	
	@XmlElements(@XmlElement(name="error", type=MyNeroError.class))
	@XmlElement(name = "errors")
	public Collection<MyNeroError> errors = null;
}
