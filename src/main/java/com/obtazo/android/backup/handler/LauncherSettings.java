package com.obtazo.android.backup.handler;

import android.net.Uri;

/**
 * The home screen launcher's settings provider, as LauncherHandler reads and writes it.
 */
class LauncherSettings {
	static final class Favorites {
		/**
		 * The favorites table; changes made through this Uri don't notify the launcher.
		 */
		static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
				.parse("content://com.android.launcher.settings/favorites?notify=false");
	}
}
