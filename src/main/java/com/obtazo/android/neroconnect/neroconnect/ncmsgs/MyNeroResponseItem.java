/*
 * A response whose data element holds repeated item children, read straight into a collection of
 * label/value pairs with no wrapper object. The collection starts as null.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Collection;

@XmlRootElement(name = "response", namespace = "")
public class MyNeroResponseItem extends MyNeroResponse {
	@XmlElements(@XmlElement(name="item", type=MyNeroItem.class))
	@XmlElement(name = "data")
	public Collection<MyNeroItem> items = null;
}
