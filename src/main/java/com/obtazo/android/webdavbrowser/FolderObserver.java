package com.obtazo.android.webdavbrowser;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Usage:
 *    Create an instance of this, passing a receiver instance to [local] Folder.
 *    This creates also observers for every subfolder of given folder.
 *    
 *    To release resources and stop the observers, call removeObservers.
 */
class FolderObserver {

	private static final String LOG_TAG = FolderObserver.class.getSimpleName();
	
	private final File mFolder;
	private FileObserver mObserver;
	private final EventReceiver mReceicer;
	private Map<String, FolderObserver> mFolderObservers;
	private final int mMask;
	
	public interface EventReceiver {
		/**
		 * This method will be called as long as the corresponding instance of FolderObserver is active. 
		 */
		public void onFileEvent(int iEvent, File file);
	}

	/**
	 * Ctor of a folder observer.
	 * 
	 * @param folder
	 * @param receiver a receiver of events 
	 * @param mask
	 */
	protected FolderObserver(File folder, EventReceiver receiver, int mask) {

		mFolder = folder;
		mReceicer = receiver;
		mMask = mask;
		
		final String sPath = mFolder.getAbsolutePath();

		// A missing path or a plain file leaves both fields null. Such an instance reports
		// nothing, and removeObservers does nothing on it.
		if (mFolder.exists() && mFolder.isDirectory()) {
			
			// folder structure changes are always watched to keep the subfolder observers up to date
			mObserver = new FileObserver(sPath,
									 		mMask | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
									 		| FileObserver.CREATE | FileObserver.DELETE) {
				
				@Override
				public void onEvent(int iEvent, String path) {
					FolderObserver.this.onObserverEvent(iEvent, path);
				}
			};

			mFolderObservers = new HashMap<String, FolderObserver>();
			// Child observers are created before this folder starts watching.
			updateFolderObservers();
			
			mObserver.startWatching();
		}
		else { 
			mObserver = null;
			mFolderObservers = null;
		}
	}
	
	String getPath() { return mFolder.getPath(); }
	
	void updateFolderObservers() {
		
		if (mFolder == null || mFolderObservers == null || 
				mFolder.exists() == false || mFolder.isDirectory() == false)
			return;
		
		// Add observers for missing folders... 
		Vector<File> subFolders = getSubFolders(mFolder);
		
		Vector<String> folderPaths = new Vector<String>();
		
		for (File eachSubFolder : subFolders) {
			
			String sPath = eachSubFolder.getAbsolutePath();
			folderPaths.add(sPath);
			if (mFolderObservers.get(sPath) == null) {
				// Children share the receiver and mask, so events from any depth reach the same
				// receiver.
				FolderObserver observer = new FolderObserver(eachSubFolder, mReceicer, mMask);
				mFolderObservers.put(sPath, observer);
			}
		}
		
		// Remove observers for deleted folders...
		Vector<String> currentObservers = new Vector<String>(mFolderObservers.keySet());
		
		for (String sPath : currentObservers) {
			
			if (folderPaths.contains(sPath) == false) {
				mFolderObservers.get(sPath).removeObservers();
				mFolderObservers.remove(sPath);
			}
		}
	}
	
	void removeObservers() {
	
		if (mObserver != null)
			mObserver.stopWatching();
		
		if (mFolderObservers != null) {
			// A snapshot of the keys, so the map can be modified inside the loop.
			Object[] observers = mFolderObservers.keySet().toArray();
			
			for (Object observerPath : observers) {
				mFolderObservers.get(observerPath).removeObservers();
				mFolderObservers.remove(observerPath);
			}
		}
	}
	
	private void onObserverEvent(int iEvent, String path) {

		// Strips flag bits outside ALL_EVENTS, so onFolderEvent can compare against plain event
		// constants.
		iEvent = iEvent & FileObserver.ALL_EVENTS;
		
		Log.i(LOG_TAG, "Observer received event " + iEvent + " on path \"" + path + "\" for " + mFolder.getAbsolutePath());

		if (iEvent == 0)
			return;
		
		String folderPath = mFolder.getPath();
		// FileObserver paths are relative to the watched folder, so they are joined to the folder
		// path unless already prefixed.
		String fullPath = path == null ? folderPath
				: path.startsWith(folderPath) ? path : folderPath + File.separator + path;
		
		File file = new File(fullPath);

		// Events for entries that no longer exist are dropped, except DELETE and MOVED_FROM of
		// the entry itself, which refresh the subfolder observers and reach the receiver.
		if (file.exists() == false) {
			if (iEvent != FileObserver.DELETE && iEvent != FileObserver.MOVED_FROM)
				return;
			onFolderEvent(iEvent, file);
		}
		else if (file.isDirectory()) {
			onFolderEvent(iEvent, file);
		}

		if (mReceicer != null)
			mReceicer.onFileEvent(iEvent, file);
	}
	
	void onFolderEvent(int iEvent, File file) {
		
		switch (iEvent) {
		case FileObserver.CREATE:
		case FileObserver.DELETE:
		case FileObserver.MOVED_FROM:
		case FileObserver.MOVED_TO:
			updateFolderObservers();
			return;
		}
	}

	private Vector<File> getSubFolders(File path) {
		
		if (path.exists() == false || path.isDirectory() == false)
			return null;
		
		Vector<File> subFolders = new Vector<File>();
		
		File[] files = path.listFiles();
		if (files == null)
			return subFolders;
		
		for (File file : files) {
			
			if (file.exists() == false)
				continue;
			if (file.isDirectory() == false)
				continue;
			if (file.getName().startsWith("."))
				continue;
			
			subFolders.add(file);
		}
		
		return subFolders;
	}
}
