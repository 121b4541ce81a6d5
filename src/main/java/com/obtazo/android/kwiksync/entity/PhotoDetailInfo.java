/*
 * Adds a photo's dimensions, location and camera exposure details to the shared media fields. It
 * also turns one instance into a JSON object with snake_case keys. The shorter constructors
 * delegate to the full one and fill zeros and nulls for the photo-only fields. Parse writes every
 * field and replaces nulls in the name, path and photo text fields with empty strings.
 */
package com.obtazo.android.kwiksync.entity;

import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDetailInfo extends MediaDetailInfo {
	private int width;
	private int height;
	/**
	 * Latitude and longitude are kept as text, not numbers, and are sent exactly as stored.
	 */
	private String latitude;
	private String longitude;
	private String cameraInfo;
	private String exposureTime;
	private String FStop;
	private String IOSSensitivity;
	
	/**
	 * Goes through the full constructor, so every field starts at zero or null.
	 */
	public PhotoDetailInfo() {
		this(0, null, 0, null, null, null, 0, 0, null, null, null, null, null, null);
	}
	
	public PhotoDetailInfo(long id, String name, long size, String path, String createdDate,
			String modifiedDate){
		// Leaves width and height at 0 and every text detail null. Parse later sends those nulls
		// as empty strings.
		this(id, name, size, path, createdDate, modifiedDate, 0, 0, null, null, null, null, null, null);
	}
	
	public PhotoDetailInfo(long id, String name, long size, String path, String createdDate,
			String modifiedDate, int width, int height, String latitude,
			String longitude, String cameraInfo, String exposureTime,
			String fStop, String iosSensitivity) {
		super(id, name, size, path, createdDate, modifiedDate);
		this.width = width;
		this.height = height;
		this.latitude = latitude;
		this.longitude = longitude;
		this.cameraInfo = cameraInfo;
		this.exposureTime = exposureTime;
		FStop = fStop;
		IOSSensitivity = iosSensitivity;
	}
	

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCameraInfo() {
		return cameraInfo;
	}

	public void setCameraInfo(String cameraInfo) {
		this.cameraInfo = cameraInfo;
	}

	public String getExposureTime() {
		return exposureTime;
	}

	public void setExposureTime(String exposureTime) {
		this.exposureTime = exposureTime;
	}

	public String getFStop() {
		return FStop;
	}

	public void setFStop(String fStop) {
		FStop = fStop;
	}

	public String getIOSSensitivity() {
		return IOSSensitivity;
	}

	public void setIOSSensitivity(String iOSSensitivity) {
		IOSSensitivity = iOSSensitivity;
	}
	
	
	/**
	 * The value returned is always the JSONObject built here. Some keys differ from the field
	 * names: cameraInfo goes out as camera_information and createdDate as create_date.
	 */
	public static Object Parse(PhotoDetailInfo info) throws WifiSyncException {
		JSONObject rs = new JSONObject();
		
		try {
			// info must not be null, because getId is called on it first and a null reference
			// would throw NullPointerException.
			rs.put("id", info.getId());
			if (info.getName() == null)
				rs.put("name", "");
			else 
				rs.put("name", info.getName());
			
			if (info.getPath() == null)
				rs.put("path", "");
			else 
				rs.put("path", info.getPath());
			
			rs.put("size", info.getSize());
			// Unlike name and path, the dates are put with no null check. JSONObject.put with a
			// null value removes the key, so a null date leaves its key out entirely.
			rs.put("modified_date", info.getModifiedDate());
			rs.put("create_date", info.getCreatedDate());
			// Width and height are sent as numbers and are zero when never set.
			rs.put("width", info.getWidth());
			rs.put("height", info.getHeight());
			
			// Each photo text detail follows the same rule: null becomes an empty string, so the
			// key is always present.
			if (info.getLatitude() == null)
				rs.put("latitude", "");
			else
				rs.put("latitude", info.getLatitude());
			
			if (info.getLongitude() == null)
				rs.put("longitude", "");
			else
				rs.put("longitude", info.getLongitude());
			
			if (info.getCameraInfo() == null)
				rs.put("camera_information", "");
			else
				rs.put("camera_information", info.getCameraInfo());
			
			if (info.getExposureTime() == null)
				rs.put("exposure_time", "");
			else 
				rs.put("exposure_time", info.getExposureTime());
			
			if (info.getFStop() == null)
				rs.put("f_stop", "");
			else
				rs.put("f_stop", info.getFStop());
			
			if (info.getIOSSensitivity() == null)
				rs.put("ios_sensitivity", "");
			else
				rs.put("ios_sensitivity", info.getIOSSensitivity());
			
		} catch (JSONException e) {
			e.printStackTrace();
			// JSON errors become the app's exception with the data-parse code, the same as in
			// MimeType.Parse.
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_JSON_DATA_PARSE);
		}
		
		return rs;
	}
}
