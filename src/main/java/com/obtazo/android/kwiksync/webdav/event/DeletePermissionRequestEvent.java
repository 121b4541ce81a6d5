package com.obtazo.android.kwiksync.webdav.event;

import java.io.File;

/**
 * Asks the user to confirm the deletion of a media file the app may not delete by itself
 * (Android 11 and later).
 */
public class DeletePermissionRequestEvent implements IRequestEvent {
    private final File mFile;
    private volatile boolean mAllowed;
    private volatile boolean mAnswered;

    public DeletePermissionRequestEvent(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    @Override
    public boolean isAllowed() {
        return mAllowed;
    }

    @Override
    public void setIsAllowed(boolean allowed) {
        mAllowed = allowed;
        mAnswered = true;
    }

    @Override
    public boolean isAnswered() {
        return mAnswered;
    }
}
