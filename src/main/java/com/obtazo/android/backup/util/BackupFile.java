/*
 * Static helpers that place backup archives in a directory on external storage, whose name comes
 * from shared preferences with a resource default. They check that storage is mounted, create the
 * directory, build unique sanitized file names, list archives newest first, and read the header
 * entry into a BackupInfo. Archive reads use ZipFile and close it in finally blocks; title lookups
 * fall back to the file name when the header cannot be read.
 */
package com.obtazo.android.backup.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupFileFormatException;
import com.obtazo.android.backup.exception.BackupFileIncompatibleException;
import com.obtazo.android.backup.exception.BackupFileReadException;
import com.obtazo.android.backup.service.parcelables.BackupInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class BackupFile {

	/**
	 * File ending of backup archive files in backup directory. 
	 */
	public static final String BACKUP_FILE_EXT = ".bin";
	
	/**
	 * Name of backup directory on external storage.  
	 */
	public static final String BACKUP_DIRECTORY = "NeroBackItUp";
	
	/**
	 * Name of zip entry of backup header. 
	 */
	public static final String BACKUP_HEADER_ENTRY = "_header";
	
	/**
	 * Version of backup header format; 
	 */
	public static final int BACKUP_HEADER_VERSION = 1;

	private static final String LOG_TAG = BackupFile.class.getSimpleName();

	public static boolean isExternalStorageAvailable(boolean writable) {
		boolean ok = false;

		String state = Environment.getExternalStorageState();
		if (writable) 
		{
			// A writable check accepts only "mounted"; a read check below also accepts
			// "mounted_ro".
			if ("mounted".equals(state)) {
				ok = true;
			}
		} 
		else 
		{
			if ("mounted".equals(state) || "mounted_ro".equals(state)) {
				ok = true;
			}
		}
		return ok;
	}

	public static String getBackupDirectoryPath(Context context) 
	{
		Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath());

		String dir = getBackupDirectoryName(context);
		
		// Joins the external storage root and the directory name from getBackupDirectoryName.
		uri = Uri.withAppendedPath(uri, dir);

		return uri.toString();
	}

	public static boolean setupDirectories(Context context) {
		if (isExternalStorageAvailable(true) == false) {
			return false;
		}

		File f = new File(getBackupDirectoryPath(context));		
		// An existing directory is accepted as is; otherwise the result is what mkdirs returns.
		if (f.exists() && f.isDirectory()) {
			return true;
		}

		return f.mkdirs();
	}

	public static File createBackupFile(Context context, String fileName) {
		if (setupDirectories(context) == false) {
			return null;
		}

		try {
			File file = new File(getBackupDirectoryPath(context), fileName);
			// An existing file of that name is deleted first, so the caller always gets a new,
			// empty file; null is returned if the directory or the file cannot be created.
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();			
			return file;
		} catch (IOException e) {

		}

		return null;
	}

	public static File getBackupFile(Context context, String fileName, boolean readable) 
	{
		String dirPath = BackupFile.getBackupDirectoryPath(context);
		if (dirPath == null) 
		{
			Log.w(LOG_TAG, "Invalid backup directory path.");				
		}

		try {
			File f = new File(dirPath, fileName);
			// With readable set, only a readable non-directory is returned; without it the File is
			// returned whether or not it exists.
			if (readable) {
				if (f.canRead() && !f.isDirectory()) {
					return f;
				}
			} else {
				return f;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String createBackupFileName(Context context, String baseName) 
	{
		int len = baseName.length();

		StringBuffer name = new StringBuffer(len);
		int i;

		/*
		 * Remove problematic characters from user entered string. 
		 */
		for (i = 0; i < len; i++) {
			char c = baseName.charAt(i);
			// Only ASCII letters, digits and underscore are kept, so "My Backup!" becomes
			// "MyBackup" and non-ASCII letters are dropped.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') 
			{
				name.append(c);
			}
		}

		if (name.length() == 0) 
		{
			// Used when nothing survives filtering, including for an empty base name.
			name.append("backup");
		}

		String dir = BackupFile.getBackupDirectoryPath(context);
		File f = new File(dir, name + BACKUP_FILE_EXT);
		int n = 2;
		// Tries numbered suffixes from 2 upward until a name is free: MyBackup.bin, then
		// MyBackup2.bin, MyBackup3.bin. Only the name is returned, not the path.
		while (f.exists()) 
		{
			f = new File(dir, name + String.valueOf(n) + BACKUP_FILE_EXT);
			n = n + 1;
		}

		return f.getName();
	}

	/**
	 * Get list of all backup files within backup directory. 
	 * @param context The context.
	 * @return list of files, never <code>null</code>.
	 */
	public static File[] listBackupFiles(Context context) 
	{
		if (isExternalStorageAvailable(false) == false) 
		{
			return new File[] { };
		}

		/*
		 * Get all ".bin" files within backup directory. 
		 */
		File dir = new File(getBackupDirectoryPath(context));
		File[] files = dir.listFiles(
				new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(BackupFile.BACKUP_FILE_EXT);
					}
				});

		// listFiles returns null when the directory is missing or unreadable, which is mapped to
		// an empty array so callers need no null check.
		if (files == null) 
		{
			return new File[] { };
		}

		/*
		 * Sort list so that new-most files are at top of list.
		 */
		Arrays.sort(files,
				new Comparator<File>() 
		{
					@Override
					public int compare(File a, File b) 
					{
						// Arguments are reversed (b before a) so the newest modification time
						// sorts first.
						return new Long(b.lastModified()).compareTo(a.lastModified());
					}
		});
		
		return files;
	}
	
	public static String getBackupFileTitle(File file)
	{
		try {			
			BackupInfo info = BackupFile.parseBackupFileHeader(file);
			// A missing header entry yields null; the title then falls back to the file name
			// through the catch blocks.
			if (info == null) {
				throw new BackupFileIncompatibleException();
			}

			return info.title;
		} catch (IOException e) {

		} catch (BackupException e) {

		}

		return file.getName();
	}

	public static String getBackupFileTitle(Context context, String backupFileName)
	{
		try {
			// Looks up the file by name in the backup directory; if the header cannot be read the
			// given name is returned instead of a title.
			File file = BackupFile.getBackupFile(context, backupFileName, true);

			BackupInfo info = BackupFile.parseBackupFileHeader(file);
			if (info == null) {
				throw new BackupFileIncompatibleException();
			}

			return info.title;
		} catch (IOException e) {

		} catch (BackupException e) {

		}

		return backupFileName;
	}

	public static BackupInfo parseBackupFileHeader(File file) throws IOException, BackupException 
	{
		/*
		 * Throws BackupFileFormatException if wrong format or parse error.
		 * Caller has to check if header version is compatible. 
		 */

		try {
			ZipFile zf = new ZipFile(file);
			try {
				ZipEntry ze = zf.getEntry(BACKUP_HEADER_ENTRY);
				if (ze == null) {
					// Null means the zip opened but has no header entry, as opposed to a format
					// exception for an unreadable file.
					return null;
				}

				InputStream in = zf.getInputStream(ze);
				try {
					return BackupInfo.createFromStream(in);
				} finally {
					// The entry stream is closed before the ZipFile in the outer finally.
					in.close();
				}
			} finally {
				zf.close();
			}
		} catch (ZipException e) {
			throw new BackupFileFormatException(e);
		} catch (Exception e) {
			// Any other failure, including parse errors from BackupInfo, is wrapped the same way
			// as a zip error.
			throw new BackupFileFormatException(e);
		}
	}

	public static String[] listBackupHandlers(String[] handlerNames, File file) throws IOException, BackupException 
	{
		ArrayList<String> list = new ArrayList<String>();

		try {
			ZipFile zf = new ZipFile(file);
			try {
				/*
				 * Keep only the handlers that have an entry in the archive.
				 */
				for (String handlerName : handlerNames) 
				{
					// The result keeps the caller's order and lists only names that have an entry
					// in the archive.
					if (zf.getEntry(handlerName) != null) 
					{
						list.add(handlerName);
					}
				}

				return list.toArray(new String[list.size()]);
			} finally {
				zf.close();
			}
		} catch (Exception e) {
			// Any failure, including IOException opening the zip, is reported as a read exception.
			throw new BackupFileReadException();
		}
	}

	public static String getBackupDirectoryName(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		String defaultDir = context.getString(R.string.libbackup_pref_backup_directory_default);
		// The preference key and default both come from string resources, so a user setting
		// overrides the default directory.
		return sp.getString(context.getString(R.string.libbackup_pref_backup_directory_key), defaultDir);
	}

	public static void updateBackupFileHeader(String filename, BackupInfo info) throws IOException, BackupException 
	{
	}
}
