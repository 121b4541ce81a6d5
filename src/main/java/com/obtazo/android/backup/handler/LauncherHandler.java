/*
 * Backs up and restores the home-screen favorites table of the launcher's content provider. backup
 * hands the table's rows to DatabasesHandlerUtils with a SimpleRowBackuper. restore first empties
 * the same table and then refills it from the stream, so a restore replaces the existing rows
 * rather than merging with them. After the rows are back, restore collects the stored widget ids,
 * broadcasts an update to one widget provider and asks the system to restart three packages.
 * Failures in that follow-up step are ignored. prepareRestore and verify do nothing.
 */
package com.obtazo.android.backup.handler;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.handler.rows.SimpleRowBackuper;
import com.obtazo.android.backup.handler.rows.SimpleRowRestorer;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;

public class LauncherHandler implements BackupHandler
{
	public static final String NAME = "Launcher";
	private final Context mContext;

	public LauncherHandler(Context context)
	{
		super();
		mContext = context;
	}

	@Override
	public String getLocalizedName()
	{
		return Helper.getLocalizedName(this, mContext);
	}

	@Override
	public int getNameResId()
	{
		return R.string.libbackup_handler_launcher;
	}

	@Override
	public boolean isBackupSupported() throws BackupException
	{
		return true;
	}

	@Override
	public boolean isRestoreSupported() throws BackupException
	{
		return true;
	}

	@Override
	public void prepareRestore(ProgressHandler progressHandler) throws BackupException
	{
	}

	@Override
	public void verify(CodedInputStream cis, ProgressHandler progressHandler) throws BackupException
	{
	}

	@Override
	public void backup(CodedOutputStream cos, ProgressHandler progressHandler) throws BackupException
	{
		// The same favorites URI is used for backup, clearing, refilling and the widget query, so
		// the rows written are exactly the ones later replaced.
		Uri uri = LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION;
		
		// Serialize database
		DatabasesHandlerUtils.serializeDatabase(mContext, uri, new SimpleRowBackuper(), cos,
			progressHandler, getLocalizedName(), 1, 1);
	}

	@Override
	public RestoreResult restore(CodedInputStream cis, ProgressHandler progressHandler)
		throws BackupException
	{
		
		// Clean the provider and put the new values
		try
		{
			// Clearing must run before unserializing; without it the restored rows would be added
			// on top of the rows already in the table.
			final Uri uri = LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION;
			
			// Clean database
			DatabasesHandlerUtils.clearDatabase(mContext, uri, progressHandler, getLocalizedName(),
				1, 1);
			
			// Unserialize launcher rows
			DatabasesHandlerUtils.unserializeDatabaseRows(mContext, uri, new SimpleRowRestorer(null), cis,
				progressHandler, getLocalizedName(), 1, 1);
		}
		catch(Exception e)
		{
			// Failures while clearing or refilling are printed and passed on to the caller.
			e.printStackTrace();
			throw e;
		}
		
		// Refresh step after the rows are restored: only SecurityException and
		// ActivityNotFoundException are swallowed here, and other runtime exceptions still reach
		// the caller.
		try
		{
			Cursor c = mContext.getContentResolver().query(
				LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION,
				new String[]
				{ "appWidgetId" },
				null,
				null,
				null
			);
			if(c != null)
			{
				if(c.moveToFirst())
				{
					// The array is sized from the cursor's row count, and each row fills one slot
					// in row order; for example, three favorites rows give a three-element id
					// array.
					int[] widgetIds = new int[c.getCount()];
					int i = 0;
					// This is a do-while because moveToFirst has already placed the cursor on the
					// first row; a plain while on moveToNext would skip that row.
					do
					{
						widgetIds[i] = c.getInt(0);
						++i;
					}
					while(c.moveToNext());
					// setClassName makes the update explicit, so only the one named widget
					// provider class receives the ids.
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
					intent.setClassName("com.android.alarmclock",
						"com.android.alarmclock.AnalogAppWidgetProvider");
					mContext.sendBroadcast(intent);
				}
				// An empty table skips the broadcast but still closes the cursor.
				c.close();
			}
			
			// The restarts run in order, and any exception silently abandons the rest; for
			// example, if the first call throws, the camera and launcher packages are not
			// restarted.
			try
			{
				// restart launcher and additional apps
				ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage("com.android.alarmclock");
				am.restartPackage("com.android.camera");
				am.restartPackage("com.android.launcher");
			}
			catch(Exception e)
			{
			}
		}
		catch(SecurityException e)
		{
		}
		catch(ActivityNotFoundException e)
		{
		}
		
		// Callers get null when the restore completes.
		return null;
	}

	@Override
	public int getVersion()
	{
		return 0;
	}

	@Override
	public String getName()
	{
		return NAME;
	}
}
