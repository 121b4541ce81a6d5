/*
 * A response whose optional data element carries quota and per-folder usage, alongside the
 * inherited status and errors.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "response", namespace = "")
public class MyNeroResponseDeviceQuota extends MyNeroResponse {
	@XmlElement(name = "data", required=false)
	public MyNeroDataDeviceQuota data;
}
