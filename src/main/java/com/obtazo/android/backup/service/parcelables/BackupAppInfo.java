/*
 * Carries one installed app's description (package, names, version, icon bytes, flags and copy
 * protection) across a Parcel. writeToParcel and the private Parcel constructor must keep the same
 * field order, because the constructor reads the values back by position. CREATOR is the entry
 * point that calls that constructor.
 */
package com.obtazo.android.backup.service.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupAppInfo implements Parcelable{

	public int id;
	
	public String packageName;
	
	public String name;
	
	public String description;
	
	public String label;
	
	public int versionCode;
	
	public String versionName;
	
	public byte[] icon;
	
	public int flags;
	
	public boolean isCopyProtected;
	
	public BackupAppInfo() {
	}
	
	private BackupAppInfo(Parcel source) {
			
		packageName = source.readString();
		name = source.readString();
		description = source.readString();
		label = source.readString();
		versionCode = source.readInt();
		versionName = source.readString();
		// A zero length stands for both a null icon and an empty one, so either comes back as
		// null.
		int size = source.readInt();
		if (size != 0){
			icon = new byte[size];
			source.readByteArray(icon);
		}
		else
		{
			icon = null;
		}

		flags = source.readInt();
		// Booleans travel as ints: 1 means true, and any other value means false.
		isCopyProtected = source.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(label);
		dest.writeInt(versionCode);
		dest.writeString(versionName);
		if (icon != null && icon.length != 0){
			dest.writeInt(icon.length);
			dest.writeByteArray(icon);
		}
		else
		{
			dest.writeInt(0);
		}
		dest.writeInt(this.flags);
		dest.writeInt(isCopyProtected? 1 : 0);
	}
	
	public static final Creator<BackupAppInfo> CREATOR = new Creator<BackupAppInfo>() {

		@Override
		public BackupAppInfo[] newArray(int size) {
			return new BackupAppInfo[size];
		}

		@Override
		public BackupAppInfo createFromParcel(Parcel source) {
			 return new BackupAppInfo(source);
		}};
	
}
