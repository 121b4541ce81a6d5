package com.obtazo.android.backup.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class BackupConditions {
	
	/**
	 * Check if SD card is available.
	 * @return True if available.
	 */
	public static boolean isSdCardAvailable()
	{
		return BackupFile.isExternalStorageAvailable(false);
	}
	
	/**
	 * Check if sufficient free memory is left. 
	 * @return True if enough free space is left.
	 */
	public static boolean hasSufficientMemory()
	{
        // Space counts as sufficient while at least half of the blocks are free. For example, 500
        // of 1000 passes and 499 fails. The long cast keeps the doubling from overflowing int.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        /*
         * At least half of the space has to be left otherwise SD card is full.
         */
		return (long) stat.getAvailableBlocks() * 2 >= stat.getBlockCount();
	}
	
	/**
	 * Climbs to the nearest existing ancestor and reports whether it is writable. Returns false if
	 * no ancestor exists.
	 */
	public static boolean canWritePath(String path)
	{
		File f = new File(path);
		if (f.exists())
			return f.canWrite();

		String parentPath = f.getParent();
		if (parentPath != null)
			return canWritePath(parentPath);
		
		return false;
	}

}
