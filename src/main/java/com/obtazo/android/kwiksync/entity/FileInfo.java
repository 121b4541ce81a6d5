package com.obtazo.android.kwiksync.entity;

import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of a browse list or a change notice: media store id, name, path, size and MIME type.
 */
public class FileInfo {
	private long id;
	private String fileName;
	private String filePath;
	private long size;
	private String mimeType;

	public FileInfo() {
	}

	public FileInfo(long id, String fileName, String filePath, long size, String mimeType) {
		this.id = id;
		this.fileName = fileName;
		this.filePath = filePath;
		this.size = size;
		this.mimeType = mimeType;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/** The JSON of a change notice: id, name, path, size and mime_type; null texts become "". */
	public static JSONObject Parse(FileInfo info) throws WifiSyncException {
		return Parse(info.getId(), info.getFileName(), info.getFilePath(), info.getSize(), info.getMimeType(), null);
	}

	/** The JSON of a browse item; type (the media type browsed) is added when it is given. */
	public static JSONObject Parse(long id, String name, String path, long size, String mimeType, String type)
			throws WifiSyncException {
		JSONObject rs = new JSONObject();
		try {
			rs.put("id", id);
			rs.put("name", name == null ? "" : name);
			rs.put("path", path == null ? "" : path);
			rs.put("size", size);
			rs.put("mime_type", mimeType == null ? "" : mimeType);
			if (type != null) {
				rs.put("type", type);
			}
		} catch (JSONException e) {
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_JSON_DATA_PARSE);
		}
		return rs;
	}

	@Override
	public String toString() {
		return "FileInfo{id=" + id + ", name=" + fileName + ", path=" + filePath + ", size=" + size
				+ ", mimeType=" + mimeType + "}";
	}
}
