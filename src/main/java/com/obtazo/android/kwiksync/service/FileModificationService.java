/*
 * Keeps one FileObserver on each shared media folder for as long as the service lives and forwards
 * each event, with its absolute path, to FileMonitorServer. Observers are made in onCreate and
 * stopped in onDestroy; onStartCommand only asks to be restarted.
 */
package com.obtazo.android.kwiksync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.obtazo.android.kwiksync.server.FileMonitorServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs while the PC sync is on: watches the shared media folders and hands every file event to
 * FileMonitorServer, which reports the change to the connected PC.
 */
public class FileModificationService extends Service {
    /**
     * Creations, finished writes, deletions and moves in or out; plain reads and attribute changes
     * are not reported.
     */
    static final int EVENTS = FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.DELETE
            | FileObserver.DELETE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVED_TO;

    private static final String[] FOLDERS = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS};

    private final List<FileObserver> mObservers = new ArrayList<FileObserver>();
    private FileMonitorServer mFileMonitorServer;

    @Override
    public void onCreate() {
        super.onCreate();
        mFileMonitorServer = new FileMonitorServer(getApplicationContext());
        List<File> dirs = new ArrayList<File>();
        for (String folder : FOLDERS) {
            dirs.add(Environment.getExternalStoragePublicDirectory(folder));
        }
        // FileObserver does not watch subfolders, so the camera folder inside DCIM needs its own
        // observer.
        dirs.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
        for (final File dir : dirs) {
            // A folder missing at start is never watched, even if it is created later.
            if (!dir.isDirectory()) {
                continue;
            }
            FileObserver observer = new FileObserver(dir.getAbsolutePath(), EVENTS) {
                @Override
                public void onEvent(int event, String path) {
                    // Events about the watched folder itself come with a null path and are
                    // dropped; the others are made absolute against the folder.
                    if (path != null) {
                        mFileMonitorServer.onFileChanged(event, new File(dir, path).getAbsolutePath());
                    }
                }
            };
            observer.startWatching();
            // Keeping the observers in the list keeps them reachable, since a collected
            // FileObserver stops sending events.
            mObservers.add(observer);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (FileObserver observer : mObservers) {
            observer.stopWatching();
        }
        mObservers.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
