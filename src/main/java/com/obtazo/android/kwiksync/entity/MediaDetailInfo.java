package com.obtazo.android.kwiksync.entity;

/**
 * What every media item reports in a metadata answer: its media store id, name, size, path and
 * the created and modified dates as text. PhotoDetailInfo, VideoDetailInfo and AudioDetailInfo add
 * their own fields.
 */
public class MediaDetailInfo {
	private long id;
	private String name;
	private long size;
	private String path;
	private String createdDate;
	private String modifiedDate;

	public MediaDetailInfo(long id, String name, long size, String path, String createdDate,
			String modifiedDate) {
		this.id = id;
		this.name = name;
		this.size = size;
		this.path = path;
		this.createdDate = createdDate;
		this.modifiedDate = modifiedDate;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
}
