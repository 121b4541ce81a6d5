/*
 * Queries Android's MediaStore for images, videos, audio and document files, and builds small
 * thumbnails for them. The public counting and listing methods pick a content URI for each
 * MediaFileType. They then pass the work to getMediaStoreFileCount, getMediaStoreFiles or
 * getMediaFilesUnderFolder, and document queries use OR-ed LIKE suffix filters built by
 * getLikeSelection and getLikeSelectionArgs. Listing skips rows whose file no longer exists on
 * disk, and skips hidden files unless they are requested; parent folders are collected in a
 * newest-first TreeSet. getThumbnail caches one JPEG per source path on disk and fills it through
 * getThumbnailFromSystem, which asks MediaStore first and then decodes the file itself.
 */
package com.obtazo.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class MediaFileUtil {

    /**
     * Files-table URI covering every kind of file on external storage; document queries use it and
     * match rows by path suffix rather than by a media table.
     */
    private static final Uri EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri(
            "external");

    /**
     * Each suffix becomes one "%suffix" LIKE argument, and the array length also sets the number
     * of placeholders, so adding an entry here widens every document query with no other change.
     */
    private static final String[] DOCUMENTS_SUFFIX = new String[]{
            ".doc", ".docx",
            ".xls", ".xlsx",
            ".ppt", ".pptx",
            ".txt", ".pdf"};

    private static final Logger LOGGER = Logger.getLogger(MediaFileUtil.class);

    /**
     * Orders files newest-modified first by their on-disk timestamp. Equal timestamps fall back to
     * the absolute path so two distinct folders never compare as 0, which a TreeSet would treat as
     * a duplicate and drop. Example: folders /a and /b modified at the same instant are ordered by
     * "/a" versus "/b", and both stay in the set.
     */
    private static Comparator<File> MODIFIED_DESC_COMPARATOR = new Comparator<File>() {

        @Override
        public int compare(File file1, File file2) {
            if (file1.equals(file2)) {
                return 0;
            }
            if (file1.lastModified() > file2.lastModified()) {
                return -1;
            } else if (file1.lastModified() < file2.lastModified()) {
                return 1;
            } else {
                return file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
            }
        }
    };

    /**
     * Selects which side of the pair getMediaStoreFiles fills: the file list, the parent-folder
     * set, or both.
     */
    private enum ListFileType {
        OnlyFile,
        OnlyFolder,
        FileAndFolder
    }

    /**
     * Document is handled only by getMediaFiles; getMediaFilesAndFolders and getMediaFolders fall
     * to their default branch and return null for it.
     */
    public enum MediaFileType {
        Image,
        Video,
        Audio,
        Document
    }

    /**
     * Maps filePath to a cache file named with its URL-safe Base64, so the same source path always
     * hits the same file and a repeat call returns it without decoding. Returns null when the
     * directory cannot be created, the path is empty, the file cannot be created, no bitmap is
     * produced or writing fails.
     */
    public static File getThumbnail(Context context, String filePath, String thumbnailSavePath) {
        File savePathFile = new File(thumbnailSavePath);
        if (!savePathFile.exists() && !savePathFile.mkdirs()) {
            return null;
        }
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // URL_SAFE replaces '/' and '+' and NO_WRAP suppresses line breaks, so the encoded path
        // stays a single valid file-name segment.
        String base64FileThumbnailName = Base64.encodeToString(filePath.getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP);
        File thumbnailFile = new File(thumbnailSavePath + "/" + base64FileThumbnailName);
        if (thumbnailFile.exists()) {
            return thumbnailFile;
        }
        boolean result = false;
        try {
            // The empty file is created before decoding; if no bitmap comes back or the write
            // throws, control reaches the delete at the end so the name is freed again.
            result = thumbnailFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (!result) {
            return null;
        }
        Bitmap bitmap = getThumbnailFromSystem(context, filePath, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(thumbnailFile);
                // Writes whatever bitmap came back as a full-quality JPEG; the finally block
                // recycles the bitmap and closes the stream whether or not the write succeeded.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                return thumbnailFile;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                bitmap.recycle();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        thumbnailFile.delete();
        return null;
    }

    /**
     * Looks up the file's MediaStore row by its DATA path in the table chosen from the MIME type
     * prefix, asks MediaStore for a thumbnail of the requested kind, and decodes the file directly
     * when no thumbnail comes back.
     */
    public static Bitmap getThumbnailFromSystem(Context context,
                                                String filePath,
                                                int kind,
                                                BitmapFactory.Options options) {
        String mimeType = FileUtil.getMimeType(filePath);
        boolean isImage = mimeType.startsWith("image");
        boolean isAudio = mimeType.startsWith("audio");
        boolean isVideo = mimeType.startsWith("video");

        // The video table is the default, so a MIME type that is neither image nor audio is also
        // looked up there.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (isImage) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (isAudio) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        Bitmap thumbnail = null;
        //查询原始文件在媒体库中的id
        String[] projection = {MediaStore.Images.Media._ID};
        // The _ID and DATA column names are taken from the Images class but are the same columns
        // in the audio and video tables, so one projection and selection serve all three.
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = {filePath};

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Only the first matching row is read; the cursor is closed on both the match and the
            // no-match branch.
            long imageId = cursor.getLong(0);
            cursor.close();
            if (isImage) {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                        contentResolver, imageId, kind, options);
            } else if (isVideo) {
                MediaStore.Video.Thumbnails.getThumbnail(
                        contentResolver, imageId, kind, options);
            }
        } else if (cursor != null) {
            cursor.close();
        }

        if (thumbnail == null) {
            if (isImage) {
                BitmapFactory.Options newOptions = new BitmapFactory.Options();
                //先只读取图片尺寸，把options.inJustDecodeBounds 设为true
                newOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, newOptions);//此时返回bitmap为null
                // When the bounds-only decode fails, the dimensions stay non-positive, this block
                // is skipped and the method returns null.
                if (newOptions.outWidth > 0 && newOptions.outHeight > 0) {
                    int width = 120;
                    //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
                    int scale = newOptions.outWidth / width;
                    newOptions.inJustDecodeBounds = false;

                    newOptions.inSampleSize = scale;
                    return BitmapFactory.decodeFile(filePath, newOptions);
                }
            } else if (isVideo) {
                return ThumbnailUtils.createVideoThumbnail(filePath, kind);
            } else {
                // This branch also covers any MIME type that is neither image nor video. From
                // Android Q the platform builds the audio thumbnail; on older versions the
                // embedded picture is decoded through MediaMetadataRetriever, and thumbnail stays
                // null when there is none or anything throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return ThumbnailUtils.createAudioThumbnail(filePath, kind);
                } else {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(filePath);
                        byte[] artwork = mediaMetadataRetriever.getEmbeddedPicture();
                        if (artwork != null && artwork.length > 0) {
                            thumbnail = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // release sits in finally so the retriever is freed even when
                            // setDataSource throws.
                            mediaMetadataRetriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return thumbnail;
    }

    public static int getPhotoCount(Context context) {
        return getMediaStoreFileCount(context,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
    }

    public static int getAudioCount(Context context) {
        return getMediaStoreFileCount(context,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
    }

    public static int getVideoCount(Context context) {
        return getMediaStoreFileCount(context,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
    }

    /**
     * Counts Files-table rows whose DATA path ends with any document suffix, using "_data like ?
     * or ..." with eight arguments such as "%.pdf".
     */
    public static int getDocumentCount(Context context) {
        String selection = getLikeSelection(MediaStore.Files.FileColumns.DATA, DOCUMENTS_SUFFIX.length);
        String[] selectionArgs = getLikeSelectionArgs(DOCUMENTS_SUFFIX, false);
        return getMediaStoreFileCount(context, EXTERNAL_CONTENT_URI,
                selection, selectionArgs);
    }

    /**
     * Counts rows by fetching only the _ID column; a null cursor yields 0.
     */
    private static int getMediaStoreFileCount(Context context, Uri uri, String selection,
                                              String[] selectionArgs) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri,
                new String[]{MediaStore.Images.Media._ID},
                selection, selectionArgs, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Returns the matching files, in the query's newest-first order, together with their distinct
     * parent folders for the chosen media table; Document gives null.
     */
    public static Pair<Collection<File>, Collection<File>> getMediaFilesAndFolders(Context context,
                                                                                   MediaFileType mediaFileType,
                                                                                   boolean needListHide) {
        Pair<Collection<File>, Collection<File>> result = null;
        switch (mediaFileType) {
            case Image:
                result = getMediaStoreFiles(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, null, ListFileType.FileAndFolder, needListHide);
                break;
            case Video:
                result = getMediaStoreFiles(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, null, ListFileType.FileAndFolder, needListHide);
                break;
            case Audio:
                result = getMediaStoreFiles(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null, ListFileType.FileAndFolder, needListHide);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Only the folder set is filled, and the file list in the pair stays empty. No null check is
     * needed on mediaFiles because getMediaStoreFiles always returns a pair.
     */
    public static Collection<File> getMediaFolders(Context context, MediaFileType mediaFileType,
                                             boolean needListHide) {
        Collection<File> result = null;
        Pair<Collection<File>, Collection<File>> mediaFiles = null;
        switch (mediaFileType) {
            case Image:
                mediaFiles = getMediaStoreFiles(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, null, ListFileType.OnlyFolder, needListHide);
                result = mediaFiles.second;
                break;
            case Video:
                mediaFiles = getMediaStoreFiles(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, null, ListFileType.OnlyFolder, needListHide);
                result = mediaFiles.second;
                break;
            case Audio:
                mediaFiles = getMediaStoreFiles(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null, ListFileType.OnlyFolder, needListHide);
                result = mediaFiles.second;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * For media types, filePath limits the result to direct children of that folder, and null or
     * empty means the whole table. For Document, filePath is not used, and every existing file
     * with a document suffix is returned.
     */
    public static Collection<File> getMediaFiles(Context context, String filePath,
                                          MediaFileType mediaFileType,
                                          boolean needListHide) {
        Collection<File> result = null;
        switch (mediaFileType) {
            case Image:
                result = getMediaFilesUnderFolder(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        filePath, needListHide);
                break;
            case Video:
                result = getMediaFilesUnderFolder(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        filePath, needListHide);
                break;
            case Audio:
                result = getMediaFilesUnderFolder(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        filePath, needListHide);
                break;
            case Document:
                result = getMediaStoreFiles(context, EXTERNAL_CONTENT_URI,
                        getLikeSelection(MediaStore.Files.FileColumns.DATA, DOCUMENTS_SUFFIX.length),
                        getLikeSelectionArgs(DOCUMENTS_SUFFIX, false),
                        ListFileType.OnlyFile, needListHide).first;
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Matches MIME_TYPE exactly, with no sort order. Returns null rather than an empty list when
     * the cursor is null or has no rows, but returns an empty list when rows exist and all are
     * filtered out.
     */
    public static Collection<File> getAllFilesByMimeType(Context context, String mimeType, boolean needListHide) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
        Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA},
                selection, new String[]{String.valueOf(mimeType)}, null);
        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        Collection<File> result = new ArrayList<>();
        // A do-while is used because moveToNext above already placed the cursor on the first row;
        // continue still jumps to the loop condition and advances.
        do {
            String filePath = cursor.getString(
                    cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            File file = new File(filePath);
            if (!file.exists()) {
                continue;
            }
            if (!needListHide && file.isHidden()) {
                continue;
            }
            result.add(file);
        } while (cursor.moveToNext());
        cursor.close();
        return result;
    }

    /**
     * "folder%" is a prefix match, so it also pulls in subfolders and siblings such as "/a/b2" for
     * "/a/b". The parent check below keeps only direct children of folderPath.
     */
    private static Collection<File> getMediaFilesUnderFolder(Context context, Uri uri,
                                                             String folderPath,
                                                             boolean needListHide) {
        String selection = null;
        String[] selectionArgs = null;
        // Example: folderPath "/sdcard/DCIM" becomes the single argument "/sdcard/DCIM%"; with no
        // folder, selection stays null and the whole table is listed.
        if (!TextUtils.isEmpty(folderPath)) {
            selection = getLikeSelection(MediaStore.Files.FileColumns.DATA, 1);
            selectionArgs = getLikeSelectionArgs(new String[]{folderPath}, true);
        }
        Collection<File> fileList = getMediaStoreFiles(context, uri, selection,
                selectionArgs, ListFileType.OnlyFile, needListHide).first;
        // Returns null only when the query found nothing; once the parent filter has run, the
        // returned list may be empty.
        if (fileList != null && fileList.size() > 0) {
            if (!TextUtils.isEmpty(folderPath)) {
                File file = new File(folderPath);
                Iterator<File> iterator = fileList.iterator();
                while (iterator.hasNext()) {
                    File temp = iterator.next();
                    // Example: for folderPath /a/b, /a/b/c.jpg is kept, while /a/b/sub/d.jpg and
                    // /a/b2/e.jpg are removed.
                    if (!temp.getParentFile().equals(file)) {
                        iterator.remove();
                    }
                }
            }
            return fileList;
        }
        return null;
    }

    /**
     * Always returns a pair whose first element is an ArrayList in the query's DATE_MODIFIED
     * descending order. The second element is a TreeSet of parent folders ordered by
     * MODIFIED_DESC_COMPARATOR. Both are empty when the cursor is null or has no rows.
     */
    private static Pair<Collection<File>, Collection<File>> getMediaStoreFiles(
            Context context, Uri uri,
            String selection, String[] selectionArgs,
            ListFileType listFileType,
            boolean needListHide){
        Pair<Collection<File>, Collection<File>> result =
                new Pair<>(new ArrayList<File>(), new TreeSet<File>(MODIFIED_DESC_COMPARATOR));
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri,
                new String[]{MediaStore.Files.FileColumns.DATA},
                selection,
                selectionArgs,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }
        // Same loop shape as getAllFilesByMimeType: continue still reaches moveToNext, so skipped
        // rows do not stall the cursor.
        do {
            String filePath = cursor.getString(
                    cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            File file = new File(filePath);
            if (!file.exists()) {
                continue;
            }
            if (!needListHide && file.isHidden()) {
                continue;
            }
            switch (listFileType) {
                case OnlyFile:
                    result.first.add(file);
                    break;
                case OnlyFolder:
                    File parentFile = file.getParentFile();
                    // The TreeSet compares through MODIFIED_DESC_COMPARATOR, so many files in one
                    // folder produce a single folder entry.
                    if (!result.second.contains(parentFile)) {
                        result.second.add(parentFile);
                    }
                    break;
                case FileAndFolder:
                    result.first.add(file);
                    parentFile = file.getParentFile();
                    if (!result.second.contains(parentFile)) {
                        result.second.add(parentFile);
                    }
                    break;
                default:
                    break;
            }
        } while (cursor.moveToNext());
        cursor.close();
        return result;
    }

    /**
     * isFrontLike true gives a prefix pattern ("/a/b" becomes "/a/b%"), and false gives a suffix
     * pattern (".pdf" becomes "%.pdf"); each value is trimmed first.
     */
    private static String[] getLikeSelectionArgs(String[] paramsList, boolean isFrontLike) {
        String[] result = new String[paramsList.length];
        for (int i = 0; i < paramsList.length; i++) {
            if (isFrontLike) {
                result[i] = paramsList[i].trim() + "%";
            } else {
                result[i] = "%" + paramsList[i].trim();
            }
        }
        return result;
    }

    /**
     * Joins count copies of "key like ?" with " or ", so count 2 gives "_data like ? or _data like
     * ?"; count must equal the number of arguments sent with it.
     */
    private static String getLikeSelection(String key, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(key).append(" like ?");
            if (i < count - 1) {
                builder.append(" or ");
            }
        }
        return builder.toString();
    }

}
