/*
 * Lets another app read one entry of a zip archive as if it were a plain file. openFile takes the
 * archive from the URI path and the entry name from the URI fragment, and checks that the archive
 * is readable. It copies the entry into a temporary file, opens that copy read-only, and then
 * deletes the copy's directory entry in the finally block. Every failure reaches the caller as
 * FileNotFoundException, and all other provider operations throw UnsupportedOperationException.
 */
package com.obtazo.android.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Gives read-only access to a single entry of a zip archive through content:// URIs. The URI path
 * names the archive and the fragment names the entry; the entry is extracted to a temporary file
 * which is then opened for reading.
 */
public class ZipFileContentProvider extends ContentProvider {
    private static final Logger log = Logger.getLogger(ZipFileContentProvider.class.getSimpleName());

    public static final Uri CONTENT_URI = Uri.parse("content://com.obtazo.android.backup.ZipFileContentProvider");

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        final URI uriTarget = URI.create("file://" + uri.getPath());
        final File file = new File(uriTarget);
        // Failing here reports the absolute archive path rather than a zip error from opening a
        // missing file.
        if(!file.exists() || !file.canRead()){
        	log.warning("File not found: " + file.getAbsolutePath());
        	throw new FileNotFoundException(file.getAbsolutePath());
        }
        File out = null;
        ZipFile archive = null;
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        try {
            out = File.createTempFile("app-backup", ".apk");
            // Registers an exit-time deletion in addition to the delete in the finally block.
            out.deleteOnExit();
            archive = new ZipFile(file);
            // A URI without a fragment passes null here, which ZipFile rejects with
            // NullPointerException; the generic catch below turns that into FileNotFoundException.
            ZipEntry entry = archive.getEntry(uri.getFragment());
            if (entry == null) {
                throw new FileNotFoundException("Zip entry not found: " + uri.getFragment());
            }

            // Copy the entry to a temporary file
            is = archive.getInputStream(entry);
            // create a buffer for reading the files
            final byte[] buf = new byte[65535];
            fileOutputStream = new FileOutputStream(out);
            int readCnt = 0;
            // Copies in chunks of up to 65535 bytes until read returns -1 at the end of the entry;
            // FileOutputStream does no buffering, so every byte is in the file before it is opened
            // for the caller.
            do{
            	readCnt = is.read(buf);
            	if( readCnt != -1){
            		fileOutputStream.write(buf, 0, readCnt);
            	}else{
            		break;
            	}
            }while(true);
            // Open new local file for reading
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (final ZipException e) {
            log.warning(e.getMessage());
            throw new FileNotFoundException(e.getMessage());
        } catch (final IOException e) {
            log.warning(e.getMessage());
            throw new FileNotFoundException(e.getMessage());
        } catch (final Exception e) {
            log.warning(e.getMessage());
            // Any other failure, including runtime exceptions, is also reported as
            // FileNotFoundException, the only checked exception openFile may throw.
            throw new FileNotFoundException(e.getMessage());
        } finally {
            closeQuietly(fileOutputStream);
            closeQuietly(is);
            closeQuietly(archive);
            // The copy is unlinked even on success; the descriptor already returned can still read
            // it, since on Linux the data lives on until its last open descriptor closes.
            if (out != null) {
                out.delete();
            }
        }
    }

    /**
     * Logs an IOException from close instead of propagating it, so one failed close neither stops
     * the others nor hides the original error.
     */
    private static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (final IOException e) {
                log.warning(e.getMessage());
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
