/*
 * Records which live wallpaper component is active and sets it again on restore. The stream holds
 * a boolean flag and then, only when the flag is true, the component's flattened name as an
 * untagged string. backup writes these and restore reads them in the same order. writeString and
 * readString map null to an empty string and back again. restore reaches the wallpaper service's
 * internal interface through reflection and calls its setWallpaperComponent method. In both
 * directions, errors are logged, and IO errors become BackupIOException while all others become
 * BackupInternalError.
 */
package com.obtazo.android.backup.handler;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.exception.BackupInternalError;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;

import java.io.IOException;
import java.lang.reflect.Method;

public class LiveWallpaperHandler implements BackupHandler
{
	/**
	 * Set once by the constructor; used for the localized name and for looking up the wallpaper
	 * service.
	 */
	private Context  mContext         = null;
	
	public LiveWallpaperHandler(Context con)
	{
		mContext = con;
	}
	
	/**
	 * A null string is written as an empty string, so the reader always finds a string where it
	 * expects one.
	 */
	public static void writeString(CodedOutputStream out, String str) throws IOException
	{
		if(null == str)
		{
			out.writeStringNoTag("");
		}
		else
		{
			out.writeStringNoTag(str);
		}
	}
	
	private static String readString(CodedInputStream in) throws IOException
	{
		String str = in.readString();
		// This is the counterpart of writeString: an empty string comes back as null, so a stored
		// "" and a stored null cannot be told apart after reading.
		if(str.length() == 0)
		{
			return null;
		}
		else
		{
			return str;
		}
	}
	
	@Override
	public boolean isRestoreSupported() throws BackupException
	{
		return true;
	}
	
	@Override
	public boolean isBackupSupported() throws BackupException
	{
		return true;
	}
	
	@Override
	public String getLocalizedName()
	{
		return Helper.getLocalizedName(this, mContext);
	}
	
	@Override
	public int getNameResId()
	{
		return R.string.libbackup_handler_livewallpaper;
	}
	
	@Override
	public void backup(CodedOutputStream out, ProgressHandler progressHandler)
		throws BackupException
	{
		WallpaperManager manager = (WallpaperManager)mContext
			.getSystemService(Context.WALLPAPER_SERVICE);
		try
		{
			// getWallpaperInfo returns null when the current wallpaper is not a live wallpaper,
			// which selects the false-flag branch.
			WallpaperInfo info = manager.getWallpaperInfo();
			if(info == null)
			{
				// built-in wallpaper
				out.writeBoolNoTag(false);
			}
			else
			{
				out.writeBoolNoTag(true);
				// flattenToString gives the "package/class" form; for example, package pkg with
				// class pkg.Wp is written as "pkg/pkg.Wp".
				writeString(out, info.getComponent().flattenToString());
			}
		}
		catch(IOException e)
		{
			Log.e(LiveWallpaperHandler.class.getSimpleName(), "Backup failed:", e);
			throw new BackupIOException(e);
		}
		catch(Exception e)
		{
			Log.e(LiveWallpaperHandler.class.getSimpleName(), "Backup failed:", e);
			throw new BackupInternalError(e);
		}
	}
	
	@Override
	public void prepareRestore(ProgressHandler arg0) throws BackupException
	{
	}
	
	@Override
	public RestoreResult restore(CodedInputStream in, ProgressHandler progressHandler)
		throws BackupException
	{
		try
		{
			// A false flag means no live wallpaper was set at backup time, so the current
			// wallpaper is left unchanged.
			if(!in.readBool())
			{
				return null;
			}
			ComponentName name = ComponentName.unflattenFromString(readString(in));
			
			// hidden API, reached through reflection
			Object systemService = mContext.getSystemService(Context.WALLPAPER_SERVICE);
			// Any failure in the reflective lookup or call is logged and rethrown by the catch
			// below as a BackupException.
			Method method = systemService.getClass().getDeclaredMethod("getIWallpaperManager");
			
			if(method != null)
			{
				// The no-argument call returns the service's internal interface object, and
				// setWallpaperComponent is then looked up as a public method on that object's
				// runtime class.
				Object wpManagerInstance = method.invoke(systemService);
				if(wpManagerInstance != null)
				{
					Class<?> iwpmClass = wpManagerInstance.getClass();
					Method m = iwpmClass.getMethod("setWallpaperComponent", ComponentName.class);
					
					// This is the only step that changes the device. If the interface object is
					// null, restore does nothing and still returns null.
					m.invoke(wpManagerInstance, name);
				}
			}
		}
		catch(IOException e)
		{
			Log.e(LiveWallpaperHandler.class.getSimpleName(), "Restore failed:", e);
			throw new BackupIOException(e);
		}
		catch(Exception e)
		{
			Log.e(LiveWallpaperHandler.class.getSimpleName(), "Restore failed:", e);
			throw new BackupInternalError(e);
		}
		return null;
	}
	
	@Override
	public void verify(CodedInputStream in, ProgressHandler progressHandler) throws BackupException
	{
	}
	
	@Override
	public int getVersion()
	{
		return 0;
	}
	
	@Override
	public String getName()
	{
		return "LiveWallpaper";
	}
}
