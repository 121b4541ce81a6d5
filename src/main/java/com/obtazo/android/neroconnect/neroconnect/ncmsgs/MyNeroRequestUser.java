/*
 * A request that wraps user profile data in a data element that is not marked required.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name="request", namespace="")
public class MyNeroRequestUser extends MyNeroRequest {
	@XmlElement(name="data")
	public MyNeroDataUser data;
}
