package com.obtazo.android.kwiksync.entity;

/**
 * Tags of one audio file: title, artist, album (with its media store id) and genre. Unknown tags
 * stay null.
 */
public class MetaDataInfo {
	private String title;
	private String artist;
	private String album;
	private long albumId;
	private String genre;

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

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}
}
