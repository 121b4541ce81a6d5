/*
 * Holds the header metadata of a backup: format version, time, title, device and platform details,
 * and the autobackup flag. It moves this data in two encodings. createInstace fills it from the
 * running device, writeToStream stores it as protobuf-tagged fields ending in an end marker, and
 * createFromStream parses those fields back. writeToParcel and the private Parcel constructor pass
 * it between processes in a fixed positional order that both must keep. validBackup is carried
 * only in the Parcel form, and it stays false for instances built from a file name or from a
 * stream.
 */
package com.obtazo.android.backup.service.parcelables;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupFileFormatException;
import com.obtazo.android.backup.util.BackupFile;
import com.obtazo.android.common.DeviceSerial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupInfo implements Parcelable{
	

	private static final int FIELD_VERSION = 1;
	private static final int FIELD_TIMESTAMP = 2;
	private static final int FIELD_TITLE = 3;
	private static final int FIELD_SDK_VERSION = 4;
	private static final int FIELD_DEVICE_ID= 5;
	private static final int FIELD_DEVICE_SOFTWARE_VERSION = 6;
	private static final int FIELD_AUTOBACKUP = 7;
	/**
	 * End-marker field number. It is written as a bool, so its tag is 0xFFFF << 3 = 524280,
	 * followed by a one-byte value.
	 */
	private static final int FIELD_EOF = 0xFFFF;
	
	private static class SdkVersion{
		public static int get() {
				return android.os.Build.VERSION.SDK_INT;
		}
		
	}
	
	// Build.VERSION.SDK_INT is accessed through this wrapper so that a
	// VerifyError on platforms lacking it can be caught by the caller.
	
	public int version;
	
	public long timestamp;
	
	public String title;
	
	public int sdkVersion;
	
	public String deviceId;
	
	public String deviceSoftwareVersion;
	
	public  boolean validBackup;
	
	public boolean autobackup;
	
	private BackupInfo() {
	}
	
	private BackupInfo(Parcel source) {
		version = source.readInt();
		timestamp= source.readLong();
		title = source.readString(); 
		autobackup = source.readInt() == 1;
		sdkVersion = source.readInt(); 
		deviceId = source.readString(); 
		deviceSoftwareVersion = source.readString();
		validBackup = source.readInt() == 1;
	}
	
	/**
	 * Sets only the title from the given name; every other field keeps its default, and
	 * validBackup is false.
	 */
	public BackupInfo(String fileName) {
		this.title = fileName;
		this.validBackup = false;
	}
	
	public static BackupInfo createInstace(Context context, String title, boolean autobackup){
		BackupInfo info = new BackupInfo();
		TelephonyManager telMgr = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
		
		info.version = BackupFile.BACKUP_HEADER_VERSION;
		info.title = title;
		info.timestamp = System.currentTimeMillis();
		// Fallback value used if reading SDK_INT below fails with a VerifyError.
		info.sdkVersion = Build.VERSION_CODES.CUPCAKE;
		info.deviceId = DeviceSerial.getDeviceSerial(context);
		info.deviceSoftwareVersion = telMgr.getDeviceSoftwareVersion();
		info.autobackup = autobackup;
		try{
			info.sdkVersion = SdkVersion.get();
		}
		catch(VerifyError e)
		{
			// keep the fallback value
		}
		return info;
	}
	
	public static BackupInfo createFromStream(InputStream is) throws IOException, BackupException{
		BackupInfo info = new BackupInfo();
		int tag;
		CodedInputStream cis = CodedInputStream.newInstance(is);
		// Fields may arrive in any order. The loop stops after the end marker, or when the input
		// runs out right after a field. An empty input gives tag 0 from readTag, which falls to
		// the default case and throws.
		do {
			tag = WireFormat.getTagFieldNumber(cis.readTag());
			switch(tag){
			case FIELD_VERSION:
				info.version = cis.readInt32();
				break;
			case FIELD_TIMESTAMP:
				info.timestamp = cis.readInt64();
				break;
			case FIELD_TITLE:
				info.title = cis.readString();
				break;
			case FIELD_SDK_VERSION:
				info.sdkVersion = cis.readInt32();
				break;
			case FIELD_DEVICE_ID:
				info.deviceId = cis.readString();
				break;
			case FIELD_DEVICE_SOFTWARE_VERSION:
				info.deviceSoftwareVersion = cis.readString();
				break;
			case FIELD_AUTOBACKUP:
				info.autobackup = cis.readBool();
				break;
			// The marker carries a bool value, which must be read off before the loop ends.
			case FIELD_EOF:
				cis.readBool();
				break;
			// Any field number not listed here rejects the whole header rather than being skipped.
			default:
				throw new BackupFileFormatException();
			}
		}while(!cis.isAtEnd() && tag != FIELD_EOF);
		return info;
	}
	
	public void writeToStream(OutputStream os) throws IOException{
		CodedOutputStream cos = CodedOutputStream.newInstance(os);
		cos.writeInt32(FIELD_VERSION, version);
		cos.writeInt32(FIELD_SDK_VERSION, sdkVersion);
		cos.writeInt64(FIELD_TIMESTAMP, timestamp);
		cos.writeString(FIELD_TITLE, title);
		cos.writeBool(FIELD_AUTOBACKUP,autobackup);
		// Optional fields are left out when null, and a reader then leaves them null.
		if (deviceId != null)
			cos.writeString(FIELD_DEVICE_ID, deviceId);
		if (deviceSoftwareVersion != null)
			cos.writeString(FIELD_DEVICE_SOFTWARE_VERSION, deviceSoftwareVersion);
		cos.writeBool(FIELD_EOF, true);
		// Flushing pushes the buffered bytes to os; without it the header could stay in the coded
		// stream's buffer.
		cos.flush();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(version);
		dest.writeLong(timestamp);
		dest.writeString(title);
		dest.writeInt(autobackup?1:0);
		dest.writeInt(sdkVersion);
		dest.writeString(deviceId);
		dest.writeString(deviceSoftwareVersion);
		dest.writeInt(validBackup ? 1 : 0);
	}
	
	public static final Creator<BackupInfo> CREATOR = new Creator<BackupInfo>() {

		@Override
		public BackupInfo[] newArray(int size) {
			return new BackupInfo[size];
		}

		@Override
		public BackupInfo createFromParcel(Parcel source) {
			 return new BackupInfo(source);
		}};

}
