/*
 * Routes file operations either to java.io.File or, for paths on a removable volume, to the
 * Storage Access Framework through a granted document tree URI. setSDCardPermissionUri must be
 * called first. It fills the static SDCARD_UUID, SDCARD_PERMISSION_URI and
 * SDCARD_GRANT_RELATIVE_FOLDER fields, and every document id and tree URI here is built from them.
 * getSDCardRoot finds and caches the card path, and isSDCardFile uses it to pick the branch in
 * deleteFile, renameFile, mkDir and moveTo. Stream copies go through ParcelFileDescriptor-backed
 * channels or streams, and a failed copy deletes the destination document.
 */
package com.obtazo.common.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.common.BaseApplication;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DeviceStorageUtil {

    /**
     * Cached result of getSDCardRoot; once non-empty it is returned without querying
     * StorageManager again.
     */
    public static String SDCARD_ROOT_FOLDER = null;
    /**
     * Last path segment of the granted tree URI, used as the tree's root document id and as the
     * prefix of every document id built by this class.
     */
    public static String SDCARD_UUID = null;
    /**
     * Part of the decoded tree id after its first ':', removed from card-relative paths when
     * document ids are built.
     */
    public static String SDCARD_GRANT_RELATIVE_FOLDER = null;
    /**
     * Tree URI passed to every buildDocumentUriUsingTree call; when null, isSDCardReadOnly reports
     * true.
     */
    public static Uri SDCARD_PERMISSION_URI = null;

    private static String TAG = "DeviceStorageUtil";


    /**
     * Adds the system partition to primary external storage. Each total is block count times block
     * size in long arithmetic, e.g. 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes. The
     * *UseSpace values come from available blocks, so they hold free bytes, not used bytes.
     */
    public static SpaceSize getDeviceSpaceSize() {
        StatFs internalF = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        StatFs sdcardF = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        long systemSpace = internalF.getBlockCountLong() * internalF.getBlockSizeLong();
        long systemUseSpace = internalF.getAvailableBlocksLong() * internalF.getBlockSizeLong();
        long innerSdcardSpace = sdcardF.getBlockCountLong() * sdcardF.getBlockSizeLong();
        long innerSdcardUseSpace = sdcardF.getAvailableBlocksLong() * sdcardF.getBlockSizeLong();

        SpaceSize spaceSize = new SpaceSize();
        long free = systemUseSpace+innerSdcardUseSpace;
        long total = systemSpace + innerSdcardSpace;
        spaceSize.free = free;
        spaceSize.total = total;
        return spaceSize;
    }

    public static SpaceSize getInternalSpaceSize() {
        // Measures the primary external storage directory, not the root partition, with free taken
        // from available blocks.
        StatFs internalF = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        long innerSdcardSpace = internalF.getBlockCountLong() * internalF.getBlockSizeLong();
        long innerSdcardUseSpace = internalF.getAvailableBlocksLong() * internalF.getBlockSizeLong();

        SpaceSize spaceSize = new SpaceSize();
        long free = innerSdcardUseSpace;
        long total = innerSdcardSpace;
        spaceSize.free = free;
        spaceSize.total = total;
        return spaceSize;
    }

    public static SpaceSize getSDCardSpaceSize() {
        String path = getSDCardRoot();
        // No removable volume means null, so callers must handle a missing result instead of a
        // zero size.
        if(TextUtils.isEmpty(path)) {
            return null;
        }
        StatFs sdcardF = new StatFs(path);

        long sdcardSpace = sdcardF.getBlockCountLong() * sdcardF.getBlockSizeLong();
        long sdcardUseSpace = sdcardF.getAvailableBlocksLong() * sdcardF.getBlockSizeLong();

        SpaceSize spaceSize = new SpaceSize();
        spaceSize.free = sdcardUseSpace;
        spaceSize.total = sdcardSpace;
        return spaceSize;
    }

    /**
     * 返回SD卡根目录，没有则返回空值
     */
    public static String getSDCardRoot() {

        // The reflective lookup below runs only while the cache is empty.
        if(!TextUtils.isEmpty(SDCARD_ROOT_FOLDER)) {
            return SDCARD_ROOT_FOLDER;
        }
        String[] storagePaths = null;
        try {
            StorageManager storageManager = (StorageManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths is reached by reflection; any failure leaves storagePaths null and
            // the method returns null.
            Method getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
            storagePaths = (String[]) getVolumePaths.invoke(storageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(storagePaths != null) {
            String inner = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The first path that differs from primary external storage is taken as the card, so
            // for [/storage/emulated/0, /storage/ABCD-1234] the second is cached and returned.
            for (String storagePath :storagePaths) {
                if(!TextUtils.equals(storagePath, inner)) {
                    SDCARD_ROOT_FOLDER = storagePath;
                    return storagePath;
                }
            }
        }

        SDCARD_ROOT_FOLDER = null;
        return null;
    }


    public static boolean hasSDCard() {
        return !TextUtils.isEmpty(getSDCardRoot());
    }


    /**
     * Stores the tree URI and its last path segment as the root document id; call it before any SD
     * card document helper.
     */
    public static void setSDCardPermissionUri(Uri permissionUri) {
        SDCARD_UUID = permissionUri.getLastPathSegment();
        SDCARD_PERMISSION_URI = permissionUri;

        String sdcardPath = Uri.decode(SDCARD_UUID);
        if(!TextUtils.isEmpty(sdcardPath)) {
            // Example: a decoded segment of 'ABCD-1234:DCIM' sets the relative folder to 'DCIM';
            // without a ':' the relative folder keeps its previous value.
            int index = sdcardPath.indexOf(':');
            if(index > -1) {
                index ++;
                SDCARD_GRANT_RELATIVE_FOLDER = sdcardPath.substring(index);
            }
        }

    }

    /**
     * When the parent is the card root, the tree root id is returned. Otherwise the card-root
     * prefix and then the granted folder are removed from the parent path. Example: with root
     * /storage/X, id 'X:DCIM' and folder 'DCIM', the parent /storage/X/DCIM/a becomes 'DCIM/a',
     * then '/a', then 'X:DCIM/a'.
     */
    public static String getSDCardParentDocumentId(File file) {
        if(file.getParentFile().getPath().equalsIgnoreCase(getSDCardRoot())) {
            return SDCARD_UUID;
        } else {
            return SDCARD_UUID + file.getParentFile().getPath().replace(getSDCardRoot() + "/", "").replace(SDCARD_GRANT_RELATIVE_FOLDER, "");
        }
    }

    /**
     * Same mapping as the parent id, applied to the file itself: /storage/X/DCIM/a/b.jpg becomes
     * 'X:DCIM/a/b.jpg'.
     */
    public static String getSDCardFileDocumentId(File file) {
        return SDCARD_UUID + file.getPath().replace(getSDCardRoot() + "/", "").replace(SDCARD_GRANT_RELATIVE_FOLDER, "");
    }

    public static boolean isSDCardReadOnly() {
        // Writable only after setSDCardPermissionUri has supplied both the tree URI and a
        // non-empty root id.
        return SDCARD_PERMISSION_URI == null || TextUtils.isEmpty(SDCARD_UUID);
    }

    public static boolean isSDCardFile(File file) {
        String sdcardPath = getSDCardRoot();
        if(TextUtils.isEmpty(sdcardPath)) {
            return false;
        }
        if(file == null || file.getAbsolutePath() == null) {
            return false;
        }
        // Plain string prefix test of the absolute path against the card root.
        return file.getAbsolutePath().startsWith(sdcardPath);
    }

    /**
     * Card files are removed through the document tree and others with File.delete. The media scan
     * broadcast is sent for any non-null file, even one that did not exist.
     */
    public static boolean deleteFile(File file) {
        boolean result = false;
        if (file != null && file.exists()) {
            if (isSDCardFile(file)){
                result = deleteSDCardFile(file);
            } else {
                result = file.delete();
            }
        }
        if (file != null) {
            FileUtil.sendScanFileBroadcast(BaseApplication.getInstance().getApplicationContext(),
                file.getAbsolutePath(), null);
        }
        return result;
    }

    public static boolean renameFile(File file, File newName) {
        if(file == null || !file.exists()) {
            return false;
        }

        if (isSDCardFile(file)) {
             // Only newName's final component is passed for card files, so the rename stays in the
             // same directory; File.renameTo uses the whole target path.
             return renameSDCardFile(file, newName.getName());
        } else {
            return file.renameTo(newName);
        }
    }

    public static boolean mkDir(File file) {
        // The parent directory must already exist. Card directories are created as a document
        // under the parent's tree id.
        if(file == null || !file.getParentFile().exists()) {
            return false;
        }

        if (isSDCardFile(file)) {
            return mkSDCardDir(file);
        } else {
            return file.mkdir();
        }
    }

    /**
     * Returns only the count deleted directly through the document tree. Other existing files,
     * including card files whose tree delete failed, are collected as MediaStore URIs. They go
     * into one system delete request started with requestCode, so their outcome arrives later in
     * the activity's result, not in this return value.
     */
    public static int deleteFile(ArrayList<File> list, Activity activity, int requestCode) {

        ArrayList<Uri> uris = new ArrayList<>();
        int deletedCount = 0;
        for (File file : list) {
            if (file != null && file.exists()) {
                if (isSDCardFile(file) && deleteSDCardFile(file)) {
                    deletedCount += 1;
                    continue;
                }
                // Files not removed through the SD card tree go to a MediaStore delete request
                Uri uri = getFilePathToMediaID(file.getAbsolutePath());
                // Files with no media row, or with a MIME type other than image, video or audio,
                // give null and are skipped.
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        // 使用MediaStore删除文件
        if (uris.size() > 0 && activity != null) {
            try {
                // If building or launching the request throws, the result is still the
                // tree-deletion count.
                PendingIntent pi = MediaStore.createDeleteRequest(activity.getContentResolver(), uris);
                activity.startIntentSenderForResult(pi.getIntentSender(), requestCode, null, 0, 0, 0, null);
            } catch (Exception e) {
                e.printStackTrace();
                return deletedCount;
            }
        }
        return deletedCount;
    }

    /**
     * If no row matches the path, null is returned. When several rows
     * match, the last one wins.
     */
    public static Uri getFilePathToMediaID(String mediaFilePath) {
        ContentResolver cr = BaseApplication.getInstance().getContentResolver();
        // Searches the generic external files table by exact DATA path, then rebuilds the URI on
        // the image, video or audio collection chosen from the MIME type.
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] selectionArgs = {mediaFilePath};
        String[] projection = {MediaStore.Files.FileColumns._ID};
        Cursor cursor = cr.query(uri, projection, MediaStore.Files.FileColumns.DATA+"=?", selectionArgs, null);

        long id = 0;
        if(cursor != null)
        {
            while(cursor.moveToNext())
            {
                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                String strLongID = cursor.getString(columnIndex);
                id = Long.parseLong(strLongID);
            }
            cursor.close();
        }
        // id stays 0 when the cursor is null or has no rows.
        if (id == 0) {
            return null;
        }

        Uri baseUri = getMediaBaseUri(mediaFilePath);
        if (baseUri == null) {
            return null;
        }
        return ContentUris.withAppendedId(baseUri, id);
    }

    public static Uri getMediaBaseUri(String path) {
        // Matching is by substring after lowercasing, e.g. 'image/jpeg' selects the Images
        // collection.
        String mimeType = FileUtil.getMimeType(path);
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }
        mimeType = mimeType.toLowerCase();
        if (mimeType.contains("image")) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.contains("video")) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.contains("audio")) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            return null;
        }
    }

    public static boolean deleteSDCardFile(File file) {
        try {
            if(file == null) {
                return false;
            }
            // Any exception during the URI build or the delete turns into false.
            Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(SDCARD_PERMISSION_URI, getSDCardFileDocumentId(file));
            return DocumentsContract.deleteDocument(BaseApplication.getInstance().getApplicationContext().getContentResolver(), fileUri);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }



    public static boolean renameSDCardFile(File file, String newName) {
        try {
            if(file == null) {
                return false;
            }
            Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(SDCARD_PERMISSION_URI, getSDCardFileDocumentId(file));
            // The URI returned by renameDocument is not checked, so true means only that no
            // exception was thrown.
            DocumentsContract.renameDocument(BaseApplication.getInstance().getApplicationContext().getContentResolver(), fileUri, newName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean mkSDCardDir(File file) {
        try {
            if(file == null) {
                return false;
            }
            Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(SDCARD_PERMISSION_URI, getSDCardParentDocumentId(file));
            // As with rename, the returned document URI is ignored and success means no exception.
            DocumentsContract.createDocument(BaseApplication.getInstance().getApplicationContext().getContentResolver(), parentUri, Document.MIME_TYPE_DIR, file.getName());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean moveTo(File source, File dest) {
        boolean result = false;
        // Requires source's parent to exist. Card files use a document move on API 24+ and
        // copy-then-delete below that, and other files use File.renameTo. A FileNotFoundException
        // from the card branch yields false.
        if(source == null || !source.getParentFile().exists()) {
            return result;
        }

        try {
            if (isSDCardFile(source)) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = moveSDCardFileAPI24(source, dest);
                } else {
                    result = moveSDCardFile(source, dest);
                }

            } else {
                result = source.renameTo(dest);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the byte count, or 0 when either descriptor is null, the copied size differs from
     * the source size, or an IOException occurs. On the last two, the destination document is
     * deleted after every descriptor and channel is closed.
     */
    private static long copyFileWithStreams(Uri srcUri, Uri destUri) throws FileNotFoundException {
        long result = 0;
        boolean doDeleteDestUri = false;
        ParcelFileDescriptor srcFile = null;
        ParcelFileDescriptor destFile = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            srcFile = BaseApplication.getInstance().getApplicationContext().
                    getContentResolver().openFileDescriptor(srcUri, "r", null);
            destFile = BaseApplication.getInstance().getApplicationContext().
                    getContentResolver().openFileDescriptor(destUri, "w", null);
            if (srcFile != null && destFile != null) {
                // Open our two streams and the associated file channels -- note that we are not closing
                // the streams since that would also close the file descriptor that we'll get in the
                // finally
                inputChannel = new FileInputStream(srcFile.getFileDescriptor()).getChannel();
                outputChannel = new FileOutputStream(destFile.getFileDescriptor()).getChannel();
                // The size is read once, and a single transferFrom that moves fewer bytes counts
                // as failure and is not retried.
                long size = inputChannel.size();
                // Transfer all the data -- the return value is the number of bytes transferred
                result = outputChannel.transferFrom(inputChannel, 0, size);
                if (result != size) {
                    Log.i("", "Copy error, different size, expected: " + size + " but copied: " + result +
                        " from: " + srcUri.toString() + " to " + destUri.toString());
                    doDeleteDestUri = true;
                }
            }
        } catch (IOException e) {
            // Close the destination with the error; the descriptors themselves are closed
            // in the finally block below.
            if (destFile != null) {
                try {
                    // Don't do this in a "finally" as the delete needs the streams/fds closed,
                    // so we close (in the finally below) and then delete.
                    destFile.closeWithError(e.getMessage());
                } catch (IOException ioe) {
                    Log.i("", "Error closing destination: " + destUri.toString(), ioe);
                }
            }
            // On any exception, copy fails.
            Log.i("", "copyFileWithStreams " + srcUri.toString() + " to " + destUri.toString(), e);
            doDeleteDestUri = true;
        } finally {
            // No matter what, close all the file descriptors and channels
            doClose(srcFile);
            doClose(destFile);
            doClose(inputChannel);
            doClose(outputChannel);
        }
        // Delete the destUri if copy did not work
        if (doDeleteDestUri) {
            Context context = BaseApplication.getInstance().getApplicationContext();
            DocumentsContract.deleteDocument(context.getContentResolver(), destUri);
            return 0;
        }
        return result;
    }

    /**
     * Returns false for a file outside the SD card. Content from a ByteArrayInputStream or
     * FilterInputStream is copied into the existing document. Any other stream is copied into a
     * newly created document. Returns false when the copy fails.
     */
    public static boolean setFileContent(File file, InputStream dstInputStream) throws IOException {
        if(file == null || !isSDCardFile(file)) {
            return false;
        }

        Context context = BaseApplication.getInstance().getApplicationContext();

        // The parent URI is used only when a new document has to be created.
        Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(SDCARD_PERMISSION_URI, getSDCardParentDocumentId(file));

        long copied;
        if(dstInputStream instanceof ByteArrayInputStream || dstInputStream instanceof FilterInputStream) {
            Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(SDCARD_PERMISSION_URI, getSDCardFileDocumentId(file));
            copied = copyFileWithStreams(dstInputStream, fileUri);
        } else {
            Uri newFileUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, FileUtil.getMimeType(file.getAbsolutePath()), file.getName());
            copied = newFileUri == null ? -1 : copyFileWithStreams(dstInputStream, newFileUri);
        }

        // Failure from the stream copy is -1, and a null createDocument result is mapped to -1
        // too, so any count of 0 or more, including an empty copy, is success.
        return copied >= 0;
    }

    // Copies into a new document, then deletes the source
    private static boolean moveSDCardFile(File source, File dest) throws FileNotFoundException {

        File parentDest = dest.getParentFile();

        Uri parentDestFileUri = getSDCardFileUri(parentDest);
        Uri sourceUri = getSDCardFileUri(source);
        String mimeType = FileUtil.getMimeType(dest.getAbsolutePath());
        // The target document is created before any bytes are copied, under dest's parent mapped
        // into the granted tree.
        Uri targetFileUri = DocumentsContract.createDocument(getContentResolver(), parentDestFileUri, mimeType, dest.getName());
        long result = 0;
        try {
            // With a null source or target URI nothing is copied and result stays 0, so the source
            // is kept and false is returned.
            result = sourceUri!=null && targetFileUri!=null ? copyFileWithStreams(sourceUri, targetFileUri) : 0;
        } catch (Exception e) {
            Log.d(TAG, "doMoveFilesNewAPI " + source + " to " + dest, e);
            // The source is deleted only when a positive byte count was recorded before the
            // exception.
            return (result > 0) && DocumentsContract.deleteDocument(getContentResolver(), sourceUri);
        }

        return (result > 0) && DocumentsContract.deleteDocument(getContentResolver(), sourceUri);
    }

    // Android 7.0+
    private static boolean moveSDCardFileAPI24(File source, File dest) throws FileNotFoundException {
        // Moves or renames the document itself instead of copying its bytes.
        boolean result = false;
        File parentDest = dest.getParentFile();
        File parentSource = source.getParentFile();

        Uri sourceUri = getSDCardFileUri(source);
        Uri sourceParentUri = getSDCardFileUri(parentSource);
        Uri targetParentUri = getSDCardFileUri(parentDest);

        Uri targetUri = null;

        try {
            // Same parent directory means a rename. Otherwise the document is moved and then
            // renamed when dest's name differs.
            if(targetParentUri.getPath() !=null && targetParentUri.getPath().equals(sourceParentUri.getPath())) {
                targetUri = DocumentsContract.renameDocument(getContentResolver(), sourceUri, dest.getName());
            } else {
                // moveDocument needs both the source parent id and the target parent id.
                targetUri = DocumentsContract.moveDocument(getContentResolver(), sourceUri, sourceParentUri, targetParentUri);
                if (targetUri != null && !source.getName().equals(dest.getName())) {
                    targetUri = DocumentsContract.renameDocument(getContentResolver(), targetUri, dest.getName());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "moveSDCardFileAPI24 " + source + " to " + dest, e);
            return result;
        }

        // A null URI from either document call counts as failure.
        result = (targetUri != null);

        return result;
    }

    private static ContentResolver getContentResolver() {
        return BaseApplication.getInstance().getApplicationContext().getContentResolver();
    }

    private static Uri getSDCardFileUri(File file) {
        // Uses the same document id as getSDCardFileDocumentId; the card root maps to the tree
        // root id.
        String documentId = file.getPath().equalsIgnoreCase(getSDCardRoot()) ? SDCARD_UUID : getSDCardFileDocumentId(file);
        return DocumentsContract.buildDocumentUriUsingTree(SDCARD_PERMISSION_URI, documentId);
    }

    /**
     * Streams srcStream into dstUri. Returns the bytes written, or 0 when no descriptor is opened,
     * or -1 after deleting the destination on an IOException. srcStream is not closed here, so the
     * caller keeps ownership of it.
     */
    private static long copyFileWithStreams(InputStream srcStream, Uri dstUri) throws FileNotFoundException {
        long result = 0;
        boolean doDeleteDestUri = false;
        ParcelFileDescriptor destFile = null;
        OutputStream outputStream = null;

        try {
            destFile = BaseApplication.getInstance().getApplicationContext().
                    getContentResolver().openFileDescriptor(dstUri, "w", null);
            if (destFile != null) {
                outputStream = new FileOutputStream(destFile.getFileDescriptor());
                result = copy(srcStream, outputStream);
            }
        } catch (IOException e) {
            // Close the destination with the error; the descriptor itself is closed
            // in the finally block below.
            if (destFile != null) {
                try {
                    // Don't do this in a "finally" as the delete needs the streams/fds closed,
                    // so we close (in the finally below) and then delete.
                    destFile.closeWithError(e.getMessage());
                } catch (IOException ioe) {
                    Log.i("", "Error closing destination: " + dstUri.toString(), ioe);
                }
            }
            // On any exception, copy fails.
            Log.i("", "copyFileWithStreams " + srcStream.toString() + " to " + dstUri.toString(), e);
            doDeleteDestUri = true;
        } finally {
            // No matter what, close the destination file descriptor
            doClose(destFile);
        }
        // Delete the destUri if copy did not work
        if (doDeleteDestUri) {
            Context context = BaseApplication.getInstance().getApplicationContext();
            DocumentsContract.deleteDocument(context.getContentResolver(), dstUri);
            return -1;
        }
        return result;
    }

    private static void doClose(Object o) {
        // Null and non-Closeable values are ignored. Checked exceptions are logged and swallowed,
        // while RuntimeExceptions propagate.
        if (o instanceof Closeable) {
            try {
                ((Closeable) o).close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
                Log.e("", "doClose Exception: " + ignored.getMessage(), ignored);
            }
        }
    }

    private static long copy(InputStream source, OutputStream target) throws IOException {
        long nread = 0L;
        byte[] buf = new byte[4096];
        int n;
        // read may return fewer bytes than the buffer, so only n bytes are written each pass, e.g.
        // 10,000 bytes could arrive as 4096, 4096 and 1808.
        while ((n = source.read(buf)) != -1) {
            target.write(buf, 0, n);
            nread += n;
        }
        return nread;
    }
}
