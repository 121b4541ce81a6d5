/*
 * Carries five strings of a MyNeroDeviceSpec across a Parcel. The public constructor copies them
 * from the spec, writeToParcel writes them in a fixed order, and CREATOR rebuilds an instance
 * through the private constructor, which reads them back in that same order.
 */
package com.obtazo.android.webdavbrowser.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDeviceSpec;

/**
 * The parcelable form of a registrar device (the AIDL parcelable of IConnectionService): id, name,
 * status, device type and node type of a MyNeroDeviceSpec.
 */
public class NCDeviceInfo implements Parcelable {

	public String id;
	public String name;
	public String status;
	public String deviceType;
	public String nodeType;

	public NCDeviceInfo(MyNeroDeviceSpec spec) {
		id = spec.id;
		name = spec.name;
		status = spec.status;
		deviceType = spec.deviceType;
		nodeType = spec.nodeType;
	}

	/**
	 * The reads must follow the order of writeToParcel (id, name, status, deviceType, nodeType).
	 * All five are strings, so a swapped line would not fail; it would silently swap two fields.
	 */
	private NCDeviceInfo(Parcel in) {
		id = in.readString();
		name = in.readString();
		status = in.readString();
		deviceType = in.readString();
		nodeType = in.readString();
	}

	@Override
	public int describeContents() {
		// 0 because the contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(status);
		dest.writeString(deviceType);
		dest.writeString(nodeType);
	}

	public static final Parcelable.Creator<NCDeviceInfo> CREATOR = new Parcelable.Creator<NCDeviceInfo>() {
		public NCDeviceInfo createFromParcel(Parcel in) {
			return new NCDeviceInfo(in);
		}

		public NCDeviceInfo[] newArray(int size) {
			return new NCDeviceInfo[size];
		}
	};
}
