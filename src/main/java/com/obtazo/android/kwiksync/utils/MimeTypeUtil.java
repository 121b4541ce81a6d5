/*
 * Maps a file path to a MIME type through its lowercased extension, and splits a MIME type at its
 * first slash.
 */
package com.obtazo.android.kwiksync.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypeUtil {

	public static String getMimeType(String path) {
		String mimeType =null;
		String suffix = PathUtil.getFileExtensionFromPath(path).toLowerCase(Locale.getDefault());
		if (suffix != null)
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
		return mimeType;

	}

	public static String getBigType(String mimeType) {
		String result = null;
		if (mimeType != null) {
			// For "audio/mpeg" this gives "audio"; getSubType keeps the slash and gives "/mpeg".
			result = mimeType.substring(0, mimeType.indexOf("/"));
		}
		return result;
	}

	public static String getSubType(String mimeType) {
		return mimeType.substring(mimeType.indexOf("/"), mimeType.length());
	}

}
