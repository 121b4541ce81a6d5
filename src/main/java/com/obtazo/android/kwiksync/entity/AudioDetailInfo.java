/*
 * Holds an audio file's common media fields plus duration and text tags, and turns them into the
 * JSON object sent for that file. The short constructor creates an entry with no tags, and Parse
 * writes every tag key even when the value is missing.
 */
package com.obtazo.android.kwiksync.entity;

import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio file's metadata: the common fields, duration in milliseconds and its tags.
 */
public class AudioDetailInfo extends MediaDetailInfo {
	private long duration;
	private String title;
	private String artist;
	private String album;
	private String genre;
	private String year;

	public AudioDetailInfo(long id, String name, long size, String path, String createdDate,
			String modifiedDate) {
		// Duration 0 and null tags mean "unknown"; Parse later sends each null tag as "".
		this(id, name, size, path, createdDate, modifiedDate, 0, null, null, null, null, null);
	}

	public AudioDetailInfo(long id, String name, long size, String path, String createdDate,
			String modifiedDate, long duration, String title, String artist, String album, String genre, String year) {
		// The id, name, size, path and dates are kept by MediaDetailInfo and read back through its
		// getters in Parse.
		super(id, name, size, path, createdDate, modifiedDate);
		this.duration = duration;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	/**
	 * Builds the JSON sent for one audio file. Null text fields become empty strings, so those keys are
	 * always present.
	 */
	public static Object Parse(AudioDetailInfo info) throws WifiSyncException {
		// The result is a JSONObject, although the declared return type is Object.
		JSONObject rs = new JSONObject();
		try {
			// id, size and duration are numbers in the JSON; the other keys carry strings.
			rs.put("id", info.getId());
			rs.put("name", info.getName() == null ? "" : info.getName());
			rs.put("path", info.getPath() == null ? "" : info.getPath());
			rs.put("size", info.getSize());
			// The dates are not replaced when null, and a null value given to org.json's put
			// removes the key, so modified_date or create_date may be missing.
			rs.put("modified_date", info.getModifiedDate());
			rs.put("create_date", info.getCreatedDate());
			rs.put("duration", info.getDuration());
			// Each tag key is always present: a null title becomes "", and so do the other tags
			// that follow.
			rs.put("title", info.getTitle() == null ? "" : info.getTitle());
			rs.put("artist", info.getArtist() == null ? "" : info.getArtist());
			rs.put("album", info.getAlbum() == null ? "" : info.getAlbum());
			rs.put("genre", info.getGenre() == null ? "" : info.getGenre());
			rs.put("year", info.getYear() == null ? "" : info.getYear());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_JSON_DATA_PARSE);
		}
		return rs;
	}
}
