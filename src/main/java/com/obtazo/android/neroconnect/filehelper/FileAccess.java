/*
 * Reads byte ranges of files and writes incoming streams to files, reporting every failure as a
 * ServiceException. A read wraps a FileReadInputStream over the requested offset and length in an
 * ActivityInputStream tied to the background service. A write first applies its mode's existence
 * rule, then creates a missing file, opens it for append or truncation, and copies the input
 * stream into it.
 */
package com.obtazo.android.neroconnect.filehelper;

import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.httpserver.ActivityInputStream;
import com.obtazo.android.neroconnect.services.fileservice.FileReadInputStream;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileAccess {

    /**
     * APPEND creates the file when it is missing. FORCED_APPEND fails when it is missing. REPLACE
     * truncates. CREATE fails when the file already exists.
     */
    public static final int WRITE_MODE_APPEND = 0;
    public static final int WRITE_MODE_FORCED_APPEND = 1;
    public static final int WRITE_MODE_REPLACE = 2;
    public static final int WRITE_MODE_CREATE = 3;

    AbstractBackgroundService mBgService;

    public FileAccess(AbstractBackgroundService service) {
        mBgService = service;
    }

    public InputStream read(String path, long offset, long length) throws ServiceException {
        File target = new File(path);
        // Checking existence here gives a specific message for a missing path; the File overload
        // has no such check and relies on FileReadInputStream failing instead.
        if (!target.exists()) {
            throw new ServiceException(String.format("Could not read \"%s\". File does not exist.",
                    path), null);
        }
        return read(target, offset, length);
    }

    public InputStream read(File file, long offset, long length) throws ServiceException {
        String fileAbsoluteName = file.getPath();
        FileReadInputStream fis = null;
        try {
            fis = new FileReadInputStream(file, offset, length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new ServiceException(String.format("Could not read \"%s\":\n%s",
                    fileAbsoluteName, e.getMessage()), e);
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new ServiceException(String.format("Could not read \"%s\":\n%s",
                    fileAbsoluteName, e.getMessage()), e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServiceException(String.format("Could not read \"%s\":\n%s",
                    fileAbsoluteName, e.getMessage()), e);
        }
        // The stream is labelled with the bare file name, not the full path.
        return new ActivityInputStream(file.getName(), fis, mBgService);
    }

    public void write(String path, int mode, InputStream inputStream) throws ServiceException {
        FileOutputStream stream;
        File target = new File(path);
        switch (mode) {
            case WRITE_MODE_FORCED_APPEND: {
                if (!target.exists())
                    throw new ServiceException(String.format(
                            "Could not write \"%s\". File does not exist.", path), null);
                // no need to create file here
                break;
            }
            case WRITE_MODE_REPLACE: {
                if (target.exists()) {
                    // The result of delete is not checked; opening the file later with append set
                    // to false truncates it anyway.
                    target.delete();
                }
                break;
            }
            case WRITE_MODE_CREATE: {
                if (target.exists()) {
                    throw new ServiceException(String.format(
                            "Could not crerate \"%s\". File exists.", path), null);
                }
                break;
            }
            case WRITE_MODE_APPEND:
            // Unknown mode values fall through here and behave like WRITE_MODE_APPEND.
            default: {
                // do nothing
            }
        }

        // This reached for APPEND and CREATE on a missing file and for REPLACE after its delete,
        // so the stream below always opens an existing file.
        if (!target.exists()) {
            try {
                target.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                throw new ServiceException(String.format("Could not crerate \"%s\". %s", path,
                        e.getLocalizedMessage()), e);
            }
        }
        // Only REPLACE truncates; CREATE appends to the empty file it has just made, which has the
        // same effect.
        boolean append = (mode != WRITE_MODE_REPLACE);
        try {
            stream = new FileOutputStream(target, append);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new ServiceException(String.format("Could not write \"%s\":\n%s", path,
                    e.getMessage()), e);
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new ServiceException(String.format("Could not write \"%s\":\n%s", path,
                    e.getMessage()), e);
        }
        // A null input stream still leaves the file created, or emptied under REPLACE.
        if (inputStream != null) {
            byte[] buf = new byte[4096];
            try {
                int len;
                // The loop copies in 4096-byte chunks until read returns -1. The input stream is
                // never closed here, so it stays the caller's to close.
                while ((len = inputStream.read(buf)) >= 0) {
                    stream.write(buf, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The close failure is swallowed so that the original read or write error is the
                // one reported.
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
                throw new ServiceException(String.format("Could not write \"%s\":\n%s", path,
                        e.getMessage()), e);
            }
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServiceException(e);
        }
    }
}
