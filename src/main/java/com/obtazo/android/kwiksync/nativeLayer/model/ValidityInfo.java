/*
 * Holds nine int values, each named for the end of one group of types. They are set once by the
 * constructor and can only be read through getters, since no setters exist.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

public class ValidityInfo {

	private int COTTypeEnd;
	private int TaskStatusEnd;
	private int ErrorCodeEnd;
	private int DeviceTypeEnd;
	private int HashTypeEnd;
	private int MediaTypeEnd;
	private int DiskTypeEnd;
	private int TaskTypeEnd;
	private int HttpMethodEnd;

	public int getCOTTypeEnd() {
		return COTTypeEnd;
	}

	public int getTaskStatusEnd() {
		return TaskStatusEnd;
	}

	public int getErrorCodeEnd() {
		return ErrorCodeEnd;
	}

	public int getDeviceTypeEnd() {
		return DeviceTypeEnd;
	}

	public int getHashTypeEnd() {
		return HashTypeEnd;
	}

	public int getMediaTypeEnd() {
		return MediaTypeEnd;
	}

	public int getDiskTypeEnd() {
		return DiskTypeEnd;
	}

	public int getTaskTypeEnd() {
		return TaskTypeEnd;
	}

	public int getHttpMethodEnd() {
		return HttpMethodEnd;
	}

	/**
	 * Arguments come in the same order as the fields. Swapping two ints still compiles without any
	 * error, so callers must keep this order.
	 */
	public ValidityInfo(int COTTypeEnd, int taskStatusEnd, int errorCodeEnd,
			int deviceTypeEnd, int hashTypeEnd, int mediaTypeEnd,
			int diskTypeEnd, int taskTypeEnd, int httpMethodEnd) {
		this.COTTypeEnd = COTTypeEnd;
		TaskStatusEnd = taskStatusEnd;
		ErrorCodeEnd = errorCodeEnd;
		DeviceTypeEnd = deviceTypeEnd;
		HashTypeEnd = hashTypeEnd;
		MediaTypeEnd = mediaTypeEnd;
		DiskTypeEnd = diskTypeEnd;
		TaskTypeEnd = taskTypeEnd;
		HttpMethodEnd = httpMethodEnd;
	}
}
