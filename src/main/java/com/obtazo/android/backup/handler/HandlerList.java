/*
 * Builds the fixed, ordered list of every backup handler for a context and filters a list by
 * handler name. PIMContactsHandler is included only when the SDK level is ECLAIR or higher.
 * selectBackupHandlers and removeBackupHandlers return complementary new lists from the same name
 * test, and both keep the input order.
 */
package com.obtazo.android.backup.handler;

import android.content.Context;
import android.os.Build;

import com.obtazo.android.backup.Globals;
import com.obtazo.android.backup.interfaces.BackupHandler;

import java.util.ArrayList;
import java.util.List;

public class HandlerList {
	public static ArrayList<BackupHandler> getBackupHandlers(Context context) {
		ArrayList<BackupHandler> backupHandlers = new ArrayList<BackupHandler>();
		// Checks the SDK level before constructing the contacts handler.
		if (Globals.SDK_VERSION >= Build.VERSION_CODES.ECLAIR) {
			backupHandlers.add(new PIMContactsHandler(context));
		}
		backupHandlers.add(new RingtoneHandler(context));
		backupHandlers.add(new BookmarksHandler(context));
		backupHandlers.add(new AlarmClockHandler(context));
		backupHandlers.add(new CallLogHandler(context));
		backupHandlers.add(new DictionaryHandler(context));
		backupHandlers.add(new SearchHandler(context));
		backupHandlers.add(new SmsHandler(context));
		backupHandlers.add(new SystemSettingsHandler(context));
		backupHandlers.add(new WallpaperHandler(context));
		backupHandlers.add(new ApplicationsHandler(context));
		return backupHandlers;
	}

	/**
	 * Example: with names {"Dictionary"}, only DictionaryHandler is returned, while
	 * removeBackupHandlers returns every other handler. A null names array selects all handlers
	 * here and none in removeBackupHandlers.
	 */
	public static ArrayList<BackupHandler> selectBackupHandlers(List<BackupHandler> handlers, String[] names) {
		ArrayList<BackupHandler> backupHandlers = new ArrayList<BackupHandler>();
		for (BackupHandler handler : handlers) {
			if (selectedHandler(handler, names)) {
				backupHandlers.add(handler);
			}
		}
		return backupHandlers;
	}

	public static ArrayList<BackupHandler> removeBackupHandlers(List<BackupHandler> handlers, String[] names) {
		ArrayList<BackupHandler> backupHandlers = new ArrayList<BackupHandler>();
		for (BackupHandler handler : handlers) {
			if (!selectedHandler(handler, names)) {
				backupHandlers.add(handler);
			}
		}
		return backupHandlers;
	}

	/**
	 * Names are compared with getName() using exact, case-sensitive equals.
	 */
	private static boolean selectedHandler(BackupHandler handler, String[] names) {
		String handlerName = handler.getName();
		if (names == null) {
			return true;
		}
		for (String name : names) {
			if (name.equals(handlerName)) {
				return true;
			}
		}
		return false;
	}
}
