/*
 * A response whose optional data element carries a MyNeroData record, alongside the inherited
 * status and errors.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "response", namespace = "")
public class MyNeroResponseDefault extends MyNeroResponse {
	@XmlElement(name = "data", required = false)
	public MyNeroData data;
}
