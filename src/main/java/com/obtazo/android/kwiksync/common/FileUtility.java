/*
 * Static helpers for files on Android. They locate storage roots, cache and app folders, split
 * names and extensions, copy assets, save bitmaps into the media store, decode sampled bitmaps,
 * resolve Uris to paths, and read or write bytes. The methods share no state; each takes its
 * Context or path per call. decodeBitMap relies on computeSampleSize, which relies on
 * computeInitialSampleSize, and copyFileFromAssets hands its open stream to copyFile. Most methods
 * report failure by printing the stack trace and returning null, false or an empty string; only
 * the getBytes methods throw IOException.
 */
package com.obtazo.android.kwiksync.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtility {

    /**
     * Returns the primary external storage root only when it is emulated and not removable, that
     * is, carved from built-in storage; any other combination gives null.
     */
    public static File getInternalStorageFile() {
        if (Environment.isExternalStorageEmulated()) {
            //内部存储！
            if (!Environment.isExternalStorageRemovable()) {
                return Environment.getExternalStorageDirectory();
            }
        }

        return null;
    }

    /**
     * Finds the root of a removable card. When the primary volume is removable, it counts as the
     * card only if it is also emulated. Otherwise the app-specific files folders of all volumes
     * are scanned, and the first one whose path lies outside the primary root is cut back to its
     * volume root.
     */
    public static File getSDCardFile(Context context) {
        File wholeExternal = Environment.getExternalStorageDirectory();

        if (Environment.isExternalStorageRemovable()) {//外部存储卡片是否可移除
            //可模拟
            if (Environment.isExternalStorageEmulated()) {
                return wholeExternal;
            }
            else {
                return null;//没有SDCard卡
            }
        }
        else {
            final String externalStorageFilesPath = wholeExternal.getAbsolutePath();

            //非内部存储！
            File[] files = context.getExternalFilesDirs(null);

            // Entries can be null for volumes that are not currently available, so they are
            // skipped.
            for (File subFile : files) {
                if (subFile == null) {
                    continue;
                }

                final String eachFilePath = subFile.getAbsolutePath();

                if (!eachFilePath.startsWith(externalStorageFilesPath)) {
                    //这个才是外置SD卡；
                    final int index = eachFilePath.indexOf("/Android");
                    final String sdcardPath = eachFilePath.substring(0, index);
                    return new File(sdcardPath);
                }
            }
        }
        return null;
    }

    /**
     * Get 文件名称带后缀
     */
    public static String getFileName(String pathandname) {
        // Keeps the text after the last slash: a/b/c.txt gives c.txt, a name without a slash comes
        // back unchanged, and a path ending in a slash gives an empty string.
        int start = pathandname.lastIndexOf("/");

        if (start < 0) {
            return pathandname;
        }

        return pathandname.substring(start + 1, pathandname.length());
    }

    /**
     * Get 文件扩展名称没有点
     */
    public static String getExtensionName(String filename) {

        if ((filename != null) && (filename.length() > 0)) {
            // Only a dot followed by at least one character counts, so photo.jpg gives jpg, while
            // photo, photo. and an empty or null input come back unchanged.
            int dot = filename.lastIndexOf('.');

            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * Cuts at the last dot, so archive.tar.gz gives archive.tar and a trailing dot is simply
     * dropped; names without a dot, empty strings and null come back unchanged.
     */
    public static String getFileNameNoEx(String filename) {

        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');

            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }

        return filename;
    }

    /**
     * Prefers the app-specific external cache folder and falls back to the internal cache folder
     * when external storage gives none.
     */
    public static File getCacheFolder(Context context)
    {
        File externalCacheDir = context.getExternalCacheDir();

        if(externalCacheDir == null) {
            externalCacheDir = context.getCacheDir();
        }
        return externalCacheDir;
    }

    /**
     * Returns false when the asset cannot be opened or the target cannot be written.
     */
    public static boolean copyFileFromAssets(Context context, String assetsFilePath, String targetAbsoluteFilePath) {
        try {
            InputStream is = context.getAssets().open(assetsFilePath);

            // copyFile takes over the stream and closes it through its try-with-resources, so it
            // is not closed here.
            return copyFile(is, targetAbsoluteFilePath);
        }
        catch (IOException e) {
            e.getMessage();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks, overwriting any existing target, and closes the caller's input stream
     * too; exceptions are printed, not rethrown, and give false.
     */
    private static boolean copyFile(InputStream is, String targetFilePath) {
        File targetFile = new File(targetFilePath);
        try (InputStream input = is;
             FileOutputStream fos = new FileOutputStream(targetFile)) {

            byte[] buffer = new byte[1024];
            int position = 0;

            // read may fill only part of the buffer, so only the count it returns is written; -1
            // marks the end of the stream.
            while ((position = input.read(buffer)) != -1) {
                fos.write(buffer, 0, position);
            }
            fos.flush();
            return true;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * Writes bitmap as a JPEG at quality 100 and creates missing parent folders. When a context is
     * given, it then inserts the image into the media store and broadcasts a scan request for the
     * file. A null bitmap or empty path does nothing; write errors are printed, not thrown.
     */
    public static void saveBitmap(Bitmap bitmap, String filePath, Context context) {
        if ((bitmap != null) && !TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);

                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();//创建缺少父级路径
                }
                FileOutputStream outputStream = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);//不管什么格式最后保存都是JPG格式
                outputStream.flush();
                outputStream.close();

                if (context != null) {
                    try {
                        // A failure here is printed and does not stop the scan broadcast below.
                        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 获取文件扩展名，没有扩展名时返回空串
    private static String getExtention(String uri) {
        int il=0;
        char[] cArray = uri.toCharArray();

        // The scan stops before index 0, so a leading dot is not taken as a separator: .nomedia
        // gives an empty string, while a.b.txt gives txt.
        for (il = (cArray.length -1); il > 0; il--) {
            if (cArray[il] == '.') {
                return uri.substring(il + 1, uri.length());
            }
        }

        return "";
    }

    public static String getMimeType(File file) {//java io操作时候的类型；
        // Stays empty when the extension is missing or unknown to the map.
        String type = "";

        String ext = getExtention(file.getName()).toLowerCase();
        boolean knownExtension = MimeTypeMap.getSingleton().hasExtension(ext);//MimeTypeMap 区分大小写，故扩展名先转为小写
        if (knownExtension) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type;
    }

    /**
     * Asks the media scanner to index the file through the application context; a null file does
     * nothing.
     */
    public static void notifyMediaStore(File file, Context context) {
        if (file != null) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    /**
     * 按目标尺寸和最大像素数采样解码图片
     */
    public static Bitmap decodeBitMap(String fileStr, int miniSquareSize, int halfOfMaxPixelsNum) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only reads the image size into outWidth and outHeight without
        // allocating pixels, which computeSampleSize needs before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileStr, opts);
        opts.inSampleSize = computeSampleSize(opts, miniSquareSize, halfOfMaxPixelsNum);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileStr, opts);
    }

    /**
     * Rounds the initial factor up to a power of two while it is at most 8, and to a multiple of 8
     * beyond that: 3 gives 4, 5 gives 8, 12 gives 16.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int miniSquareSize, int halfOfMaxPixelsNum) {
        int initialSize = computeInitialSampleSize(options, miniSquareSize, halfOfMaxPixelsNum);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        }
        else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Either limit can be switched off with -1. lowerBound is the smallest factor that keeps the
     * decoded area within halfOfMaxPixelsNum pixels; upperBound is the largest that keeps both
     * sides at least miniSquareSize. For a 4000x3000 image with 1000000 and 500, lowerBound is
     * ceil(sqrt(12)) = 4 and upperBound is min(6, 8) = 6, so 6 is returned.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int miniSquareSize, int halfOfMaxPixelsNum) {
        double h = options.outHeight;
        double w = options.outWidth;
        int lowerBound = (halfOfMaxPixelsNum == -1) ? 1 : (int) Math.ceil(Math.sqrt(h * w / halfOfMaxPixelsNum));
        int upperBound = (miniSquareSize == -1) ? 128 : (int) Math.min(Math.floor(h / miniSquareSize), Math.floor(w / miniSquareSize));

        // When the pixel cap cannot be met while keeping the minimum side, the cap wins and the
        // larger factor is used.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        // With both limits set, the side limit decides; the pixel cap alone decides only when no
        // side limit is given.
        if (halfOfMaxPixelsNum == -1 && miniSquareSize == -1) {
            return 1;
        }
        else if (miniSquareSize == -1) {
            return lowerBound;
        }
        else {
            return upperBound;
        }
    }

    /**
     * Resolves a Uri to a file system path. File Uris and Uris without a scheme use their path,
     * and content Uris are queried for the media data column. Any other scheme, a null Uri, or a
     * query that finds no row or column gives null.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null ) data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Reads the stream to its end into memory in 1 KB chunks; the stream is left open for the
     * caller.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        for (int len; (len = is.read(buff)) != -1; ) {
            bos.write(buff, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * A null context, a null uri or a provider that returns no stream gives null. The opened
     * stream is always closed after reading, while open and read errors propagate.
     */
    public static byte[] getBytes(Context context, Uri uri) throws IOException {
        if(context == null || uri == null) {
            return null;
        }
        InputStream is = context.getContentResolver().openInputStream(uri);

        if(is == null) {
            return null;
        }
        try (InputStream input = is) {
            return getBytes(input);
        }
    }

    /**
     * Reads up to size bytes of file from offset; fewer at the end of the file, null when nothing
     * can be read.
     */
    public static byte[] getBlock(long offset, File file, int size) {
        // The file is opened before the range is checked, so a missing file also ends in the catch
        // and gives null. For a 10-byte file, offset 8 and size 5 give 2 bytes; offset 10 gives
        // null.
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
            long left = raf.length() - offset;
            if (offset < 0 || size <= 0 || left <= 0) {
                return null;
            }
            byte[] block = new byte[(int) Math.min(size, left)];
            raf.seek(offset);
            raf.readFully(block);
            return block;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The folder that receives the sorted view (overview) the PC writes; created when missing. */
    public static File getSortedViewFolder(Context context) {
        // Uses the app-specific external files folder, or the internal files folder when that is
        // unavailable.
        File base = context.getExternalFilesDir(null);
        File folder = new File(base != null ? base : context.getFilesDir(), "SortedView");
        folder.mkdirs();
        return folder;
    }

    /** Creates the file, and its parent folders, anew; null when that fails. */
    public static File createNewFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // An existing file is deleted first so the result is a new empty file; a file that
            // cannot be deleted gives null.
            if (file.exists() && !file.delete()) {
                return null;
            }
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes content as UTF-8 over the file at path. */
    public static boolean writeToFile(String content, String path) {
        // FileOutputStream truncates any existing content; the parent folder must already exist,
        // otherwise the open fails and false is returned.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
