/*
 * A request whose required data element carries a MyNeroData record of account and device fields.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "request", namespace = "")
public class MyNeroRequestDefault extends MyNeroRequest {
	@XmlElement(name = "data", required = true)
	public MyNeroData data;
}
