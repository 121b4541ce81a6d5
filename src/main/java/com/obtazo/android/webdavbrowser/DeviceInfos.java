/*
 * Keeps every known device with its services and maintains a filtered, sorted list of device ids
 * for access by position. updateDeviceInfo, updateService and removeDeviceInfo change the device
 * store, and the setters and most changes then call updateMyDevices. That call runs each device
 * through the service-type filter, then the device-type filter, and inserts its id where the sort
 * flags place it. The store and the id list are guarded by the instance monitor. The whole object,
 * with its nested DeviceEntry and ServiceEntry types, can be passed through a Parcel.
 */
package com.obtazo.android.webdavbrowser;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class DeviceInfos implements Parcelable {
	
	private static final String LOG_TAG = DeviceInfos.class.getSimpleName();
	
	public static final String STATUS_ONLINE = "online";
	
	/**
	 * Bit flags that can be combined with |. insertMyDevice tests them in the order cloud, online,
	 * name, so an earlier flag decides before a later one.
	 */
	public static final int SORT_CLOUD = 0x0001;
	public static final int SORT_ONLINE = 0x0002;
	public static final int SORT_NAME = 0x0004;

	/**
	 * One device: its id, its latest NCDeviceInfo, and its services keyed by service type, as
	 * updateService stores them.
	 */
	public static class DeviceEntry implements Parcelable {
		
		final String mId;
		public NCDeviceInfo mDeviceInfo;
		
		HashMap<String, ServiceEntry> mServices = new HashMap<String, ServiceEntry>();
		
		public DeviceEntry(String mDeviceID, NCDeviceInfo mDeviceInfo) {
			super();
			this.mId = mDeviceID;
			this.mDeviceInfo = mDeviceInfo;
		}

		// ///////////////////////////////////////////////////////////////
		// Implementation of Parcelable
		//
		private DeviceEntry(Parcel in) {

			// Reads fields in the exact order writeToParcel writes them: id, device info, service
			// count, then the key and service pairs.
			mId = in.readString();
			mDeviceInfo = NCDeviceInfo.CREATOR.createFromParcel(in);
			
			int mServicesCount = in.readInt();
			mServices = new HashMap<String, ServiceEntry>();
			
			for (int i = 0; i < mServicesCount; i++) {
				
				String key = in.readString();
				ServiceEntry value = ServiceEntry.CREATOR.createFromParcel(in); 
				
				mServices.put(key, value);
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			
			dest.writeString(mId);
			mDeviceInfo.writeToParcel(dest, flags);
			
			Set<String> keys  = mServices.keySet();
			
			// The count goes before the pairs so the Parcel constructor knows how many pairs to
			// read.
			dest.writeInt(keys.size());
			
			for (String eachKey : keys) {
				dest.writeString(eachKey);
				mServices.get(eachKey).writeToParcel(dest, flags);
			}
		}

		public static final Parcelable.Creator<DeviceEntry> CREATOR = new Parcelable.Creator<DeviceEntry>() {
			
			public DeviceEntry createFromParcel(Parcel in) {
				return new DeviceEntry(in);
			}

			public DeviceEntry[] newArray(int size) {
				return new DeviceEntry[size];
			}
		};

		//
		// End of implementation Parcelable
		// ///////////////////////////////////////////////////////////////
	}
	
	public static class ServiceEntry implements Parcelable {
		
		public final String mServiceUrl;
		public final String mDeviceId;
		public final String mServiceType;
		public final String mServiceProtocol;
		
		public ServiceEntry(String mServiceUrl, String mDeviceId,
				String mServiceType, String mServiceProtocol) {
			super();
			this.mServiceUrl = mServiceUrl;
			this.mDeviceId = mDeviceId;
			this.mServiceType = mServiceType;
			this.mServiceProtocol = mServiceProtocol;
		}
		
		// ///////////////////////////////////////////////////////////////
		// Implementation of Parcelable
		//
		private ServiceEntry(Parcel in) {

			// Order must match writeToParcel: url, device id, type, protocol.
			mServiceUrl = in.readString();
			mDeviceId = in.readString();
			mServiceType = in.readString();
			mServiceProtocol = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			
			dest.writeString(mServiceUrl);
			dest.writeString(mDeviceId);
			dest.writeString(mServiceType);
			dest.writeString(mServiceProtocol);
		}

		public static final Parcelable.Creator<ServiceEntry> CREATOR = new Parcelable.Creator<ServiceEntry>() {
			
			public ServiceEntry createFromParcel(Parcel in) {
				return new ServiceEntry(in);
			}

			public ServiceEntry[] newArray(int size) {
				return new ServiceEntry[size];
			}
		};

		//
		// End of implementation Parcelable
		// ///////////////////////////////////////////////////////////////
	}
	
	/**
	 * Every known device in the order added. mDeviceIdList is the filtered, sorted subset of their
	 * ids that size and getPosition expose.
	 */
	private Vector<DeviceEntry> mDevices = new Vector<DeviceInfos.DeviceEntry>();
	private Vector<String> mDeviceIdList = new Vector<String>();
	
	private String[] mServiceFilter;
	private String[] mDeviceTypeFilter;
	private int mSortFlags;
	
	/**
	 * Each setter rebuilds the whole id list so the new filter or order takes effect at once.
	 */
	public void setServiceFilter(String[] serviceFilter) {
		
		mServiceFilter = serviceFilter;
		updateMyDevices(null);
	}
	
	public void setDeviceTypeFilter(String[] deviceTypeFilter) {

		mDeviceTypeFilter = deviceTypeFilter;
		updateMyDevices(null);
	}

	public void setSortFlags(int sortFlags) {
		
		mSortFlags = sortFlags;
		updateMyDevices(null);
	}
	
	/**
	 * The device-type filter stays null here, which matchesDeviceTypeFilter treats as accepting
	 * every device type.
	 */
	public DeviceInfos(String serviceFilter, int sortFlags) {
		
		mSortFlags = sortFlags;
		mServiceFilter = new String[] { serviceFilter };
	}

	public DeviceInfos(String[] serviceFilter, String[] deviceFilter, int sortFlags) {
		
		mSortFlags = sortFlags;
		mServiceFilter = serviceFilter;
		mDeviceTypeFilter = deviceFilter;
	}

	public int size() {
		
		synchronized (this) {
			return mDeviceIdList.size();
		}
	}

	public DeviceEntry getPosition(int pos) {
		
		synchronized (this) {
			// Vector.get throws for a position outside 0..size()-1. A stored null id returns null.
			String deviceId = mDeviceIdList.get(pos);
			
			if (deviceId == null)
				return null;
			
			return getDevice(deviceId); 
		}
	}
	
	/**
	 * With an id, only that device is added to or removed from the current list, and an id already
	 * listed keeps its place. With null, a new list is built from all devices and copied into
	 * mDeviceIdList in place, so the same Vector object stays in use.
	 */
	void updateMyDevices(String deviceId) {
		
		synchronized (this) {
			
			if (deviceId != null) {
				
				updateMyDevices(mDeviceIdList, deviceId, getDevice(deviceId));
			}
			else {
		
				Vector<String> deviceIdList = new Vector<String>();
				
				for (DeviceEntry eachDeviceEntry : mDevices) {
					
					updateMyDevices(deviceIdList, eachDeviceEntry.mId, eachDeviceEntry);
				}
	
				mDeviceIdList.clear();
				mDeviceIdList.addAll(deviceIdList);
			}
		}
	}
	
	void updateMyDevices(Vector<String> currentDevices, String deviceId, DeviceEntry deviceEntry) {
		
		// No entry means the device was removed, so its id is dropped from the list.
		if (deviceEntry == null) {
			currentDevices.remove(deviceId);
			return;
		}

		if (matchesServiceFilter(currentDevices, deviceId, deviceEntry)) {
			
			if (matchesDeviceTypeFilter(currentDevices, deviceId, deviceEntry)) {
			
				insertMyDevice(currentDevices, deviceId, deviceEntry);
			}
		}
	}
	
	private boolean matchesServiceFilter(Vector<String> currentDevices, String deviceId, DeviceEntry deviceEntry) {

		// A device with no services never matches, even with no filter, because the empty-filter
		// check is only reached inside the service loop. Otherwise the first service whose type
		// equals any filter string ends both loops.
		boolean serviceFound = false;
		
		Set<String> serviceIds = deviceEntry.mServices.keySet();
		
		for (String eachServiceId : serviceIds) {
			
			ServiceEntry eachService = deviceEntry.mServices.get(eachServiceId);
			
			String serviceType = eachService.mServiceType;

			if (mServiceFilter == null || mServiceFilter.length == 0) {
				serviceFound = true;
				break;
			}
			else {
				for (String eachServiceFilter : mServiceFilter) {
					
					if (TextUtils.equals(serviceType, eachServiceFilter)) {
					
						serviceFound = true;
						break;
					}
				}
				if (serviceFound)
					break;
			}
		}
		
		return serviceFound;
	}
	
	private boolean matchesDeviceTypeFilter(Vector<String> currentDevices, String deviceId, DeviceEntry deviceEntry) {

		boolean serverDeviceType = false;
		
		String deviceType = deviceEntry.mDeviceInfo.deviceType;

		// A null or empty filter accepts every device type.
		if (mDeviceTypeFilter == null || mDeviceTypeFilter.length == 0) {
			
			serverDeviceType = true;
		}
		else {
			
			for (String eachDeviceFilter : mDeviceTypeFilter) {
				
				if (TextUtils.equals(deviceType, eachDeviceFilter)) {
				
					serverDeviceType = true;
					break;
				}
			}
		}
		
		return serverDeviceType;
	}
	
	/**
	 * Inserts the id before the first listed device it should precede, or appends it. For each
	 * candidate, a flag whose test differs between the two devices either skips to the next
	 * candidate or inserts here; if both agree, the next flag decides. Example with
	 * SORT_CLOUD|SORT_NAME and list [cloud B, local A]: a new local C skips B, then
	 * "A".compareTo("C") is negative, so C is appended, giving [B, A, C]. A new cloud A meets B
	 * with both cloud, and "B".compareTo("A") > 0 inserts it at 0.
	 */
	private boolean insertMyDevice(Vector<String> currentDevices, String deviceId, DeviceEntry deviceEntry) {

		if (deviceEntry == null)
			return false;
		
		// An id already in the list is never inserted a second time.
		if (currentDevices.contains(deviceId))
			return false;
		
		DeviceEntry otherCandidate;
		
		boolean inserted = false;
		
		int max = currentDevices.size();
		
		for (int i = 0; i < max; i ++) { 
				
			otherCandidate = getDevice(currentDevices.get(i));

			// cloud?
			if ((mSortFlags & DeviceInfos.SORT_CLOUD) != 0) {
				
				if (TextUtils.equals(otherCandidate.mDeviceInfo.deviceType, ConnectionService.DEVICE_TYPE_CLOUDSERVICE)) {
					
					// non-cloud devices go behind all cloud services
					if (!TextUtils.equals(deviceEntry.mDeviceInfo.deviceType, ConnectionService.DEVICE_TYPE_CLOUDSERVICE)) {
						continue;
					}
				}
				else { // no cloud
					
					if (TextUtils.equals(deviceEntry.mDeviceInfo.deviceType, ConnectionService.DEVICE_TYPE_CLOUDSERVICE)) {
						
						currentDevices.insertElementAt(deviceId, i);
						inserted = true;
						break;
					}
				}
			}
			
			// online?
			if ((mSortFlags & DeviceInfos.SORT_ONLINE) != 0) {
				
				if (TextUtils.equals(otherCandidate.mDeviceInfo.status, DeviceInfos.STATUS_ONLINE)) {
					
					// offline devices go behind all online devices
					if (!TextUtils.equals(deviceEntry.mDeviceInfo.status, DeviceInfos.STATUS_ONLINE)) {
						continue;
					}
				}
				else { // offline

					if (TextUtils.equals(deviceEntry.mDeviceInfo.status, DeviceInfos.STATUS_ONLINE)) {
						
						currentDevices.insertElementAt(deviceId, i);
						inserted = true;
						break;
					}
				}
			}
			
			// name?
			if ((mSortFlags & DeviceInfos.SORT_NAME) != 0) {
				
				// Unnamed listed devices end up last, so any new device goes before them. A new
				// unnamed device never passes a named one.
				if (otherCandidate.mDeviceInfo.name == null) {
					
					currentDevices.insertElementAt(deviceId, i);
					inserted = true;
					break;
				}
				
				if (deviceEntry.mDeviceInfo.name != null) {
				
					if (otherCandidate.mDeviceInfo.name.compareTo(deviceEntry.mDeviceInfo.name) > 0) {
						
						currentDevices.insertElementAt(deviceId, i);
						inserted = true;
						break;					
					}
				}
			}
		}

		if (inserted == false) {
			
			currentDevices.add(deviceId);
			inserted = true;
		}

		return inserted;
	}
	
	private DeviceInfos(Parcel in) {
		
		synchronized (this) {

			// Reads in the order writeToParcel writes: service filters, sort flags, devices, then
			// the id list. The device-type filter is not part of the Parcel and stays null,
			// accepting every type.
			int mServiceFilterCount = in.readInt();
			mServiceFilter = new String[mServiceFilterCount];
			for (int i = 0; i < mServiceFilterCount; i++) {
				mServiceFilter[i] = in.readString();
			}
			mSortFlags = in.readInt();
		
			int mDevicesCount = in.readInt();
			mDevices = new Vector<DeviceEntry>();
			
			for (int i = 0; i < mDevicesCount; i++) {
				mDevices.add(DeviceEntry.CREATOR.createFromParcel(in));
			}
			
			int mDeviceIdListCount = in.readInt();
			
			synchronized (this) {
	
				// The sorted id list is restored as written rather than rebuilt through
				// updateMyDevices.
				mDeviceIdList = new Vector<String>();
				for (int i = 0; i < mDeviceIdListCount; i++)
					mDeviceIdList.add(in.readString());
			}
		}
	}

	/**
	 * The device is removed from the store under the lock. updateMyDevices(deviceId) then finds no
	 * entry and drops the id from the list.
	 */
	public void removeDeviceInfo(String deviceId) {
		
		synchronized (this) {
			DeviceEntry deviceEntry = getDevice(deviceId);
			
			if (deviceEntry != null)
				mDevices.removeElement(deviceEntry);
		}
		
		updateMyDevices(deviceId);
	}

	public DeviceEntry getDevice(String deviceId) {

		synchronized (this) {
			for (DeviceEntry eachDeviceEntry : mDevices) {
				
				 // TextUtils.equals treats two nulls as equal, so a null id matches an entry
				 // stored with a null id.
				 if (TextUtils.equals(eachDeviceEntry.mId, deviceId)) {
					return eachDeviceEntry;
				}
			}
		}
		return null;
	}
	
	/**
	 * A new device triggers a full rebuild. For a known device only its info is replaced, so its
	 * list position is not recomputed even if its status or name changed.
	 */
	public void updateDeviceInfo(NCDeviceInfo deviceInfo) {
		
		if (deviceInfo == null)
			return;

		String deviceId = deviceInfo.id;
		
		synchronized (this) {
			DeviceEntry deviceEntry = getDevice(deviceId);
			if (deviceEntry == null) {
				deviceEntry = new DeviceEntry(deviceId, deviceInfo);
				mDevices.add(deviceEntry);
				
				updateMyDevices(null);
			}
			else {
				deviceEntry.mDeviceInfo = deviceInfo;
			}
		}
	}

	/**
	 * Services are keyed by type, yet the lookup scans the values and returns the first whose
	 * mServiceType equals serviceType, or null.
	 */
	public ServiceEntry getService(String deviceId, String serviceType) {
		
		DeviceEntry deviceEntry = getDevice(deviceId);
		
		if (deviceEntry == null)
			return null;
		
		HashMap<String, ServiceEntry> services = deviceEntry.mServices;
		
		Set<String> serviceIds = services.keySet();

		for (String eachServiceId : serviceIds) {
			
			ServiceEntry eachService = services.get(eachServiceId);
			if (TextUtils.equals(eachService.mServiceType, serviceType)) {
				return eachService;
			}
		}
		
		return null;
	}
	
	public ServiceEntry getServiceForPosition(int position, String serviceType) {
		
		DeviceEntry deviceEntry;
		
		deviceEntry = getPosition(position);
		
		HashMap<String, ServiceEntry> services = deviceEntry.mServices;
		
		Set<String> serviceIds = services.keySet();

		for (String eachServiceId : serviceIds) {
			
			ServiceEntry eachService = services.get(eachServiceId);
			if (TextUtils.equals(eachService.mServiceType, serviceType)) {
				return eachService;
			}
		}
		
		return null;
	}

	/**
	 * A service for an unknown device is ignored. A second service of the same type replaces the
	 * first, and the full rebuild lets a device appear once it has a matching service.
	 */
	public void updateService(String serviceUrl, String deviceId, String serviceType, String serviceProtocol) {
		
		DeviceEntry deviceEntry = getDevice(deviceId);
		
		if (deviceEntry == null)
			return;
		
		ServiceEntry serviceEntry = new ServiceEntry(serviceUrl, deviceId, serviceType, serviceProtocol);
		deviceEntry.mServices.put(serviceType, serviceEntry);
		
		updateMyDevices(null);
	}

	// ///////////////////////////////////////////////////////////////
	// Implementation of Parcelable
	//
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		synchronized (this) {
			
			// Each sequence is preceded by its count so the Parcel constructor knows how many
			// items to read back.
			dest.writeInt(mServiceFilter.length);
			for (String eachServiceFilter : mServiceFilter)
				dest.writeString(eachServiceFilter);
			
			dest.writeInt(mSortFlags);
	
			dest.writeInt(mDevices.size());
			
			for (DeviceEntry deviceEntry : mDevices)
				deviceEntry.writeToParcel(dest, flags);
			
			dest.writeInt(mDeviceIdList.size());
			for (String eachDeviceId : mDeviceIdList)
				dest.writeString(eachDeviceId);
		}
	}

	public static final Parcelable.Creator<DeviceInfos> CREATOR = new Parcelable.Creator<DeviceInfos>() {
		
		public DeviceInfos createFromParcel(Parcel in) {
			return new DeviceInfos(in);
		}

		public DeviceInfos[] newArray(int size) {
			return new DeviceInfos[size];
		}
	};

	//
	// End of implementation Parcelable
	// ///////////////////////////////////////////////////////////////
}
