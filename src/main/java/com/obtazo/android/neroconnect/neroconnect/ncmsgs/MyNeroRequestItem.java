/*
 * A request that wraps item query data (flags and label/value items) in a data element that is not
 * marked required.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "request", namespace = "")
public class MyNeroRequestItem extends MyNeroRequest {
	@XmlElement(name = "data")
	public MyNeroDataItem data;
}
