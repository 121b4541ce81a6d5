/*
 * Carries one video's metadata for the PC: the common media fields from MediaDetailInfo plus frame
 * width and height, duration and resolution text. VideoServer fills it from a media store row, and
 * Parse turns it into the JSON object sent back, throwing WifiSyncException if building the JSON
 * fails.
 */
package com.obtazo.android.kwiksync.entity;

import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video's metadata: the common fields, its frame size, duration in milliseconds and resolution text.
 */
public class VideoDetailInfo extends MediaDetailInfo {
	private int width;
	private int height;
	private long duration;
	private String resolution;

	public VideoDetailInfo(long id, String name, long size, String path, String createdDate,
			String modifiedDate) {
		// For callers that know only the common fields: width, height and duration start at 0 and
		// resolution at null, which Parse writes as an empty string.
		this(id, name, size, path, createdDate, modifiedDate, 0, 0, 0, null);
	}

	public VideoDetailInfo(long id, String name, long size, String path, String createdDate,
			String modifiedDate, int width, int height, long duration, String resolution) {
		super(id, name, size, path, createdDate, modifiedDate);
		this.width = width;
		this.height = height;
		this.duration = duration;
		this.resolution = resolution;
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

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	/**
	 * Builds the JSON sent for one video. Null text fields become empty strings, so those keys are
	 * always present.
	 */
	public static Object Parse(VideoDetailInfo info) throws WifiSyncException {
		JSONObject rs = new JSONObject();
		try {
			rs.put("id", info.getId());
			rs.put("name", info.getName() == null ? "" : info.getName());
			rs.put("path", info.getPath() == null ? "" : info.getPath());
			rs.put("size", info.getSize());
			// The two dates go in as they are, without the empty-string fallback used for name,
			// path and resolution.
			rs.put("modified_date", info.getModifiedDate());
			rs.put("create_date", info.getCreatedDate());
			rs.put("width", info.getWidth());
			rs.put("height", info.getHeight());
			rs.put("duration", info.getDuration());
			rs.put("resolution", info.getResolution() == null ? "" : info.getResolution());
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSONException is turned into the sync error code for bad JSON data, so callers
			// handle a single exception type.
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_JSON_DATA_PARSE);
		}
		return rs;
	}
}
