/*
 * The media categories, including combined choices for all media and for photos with videos.
 */
package com.obtazo.android.kwiksync.entity;

public enum MediaType {
	ALL,
	PHOTO,
	VIDEO,
	AUDIO,
	PHOTO_AND_VIDEO,
}
