package com.obtazo.android.webdavbrowser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;
import com.obtazo.android.webdavbrowser.provider.TransferContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Provides shortcut methods for starting transfers and downloading files.
 */
public class TransferManager {
	
	/**
	 * Intent action for binding the {@link TransferService}.
	 */
	public static final String INTENT_BIND_TRANSFER_SERVICE = "com.obtazo.android.webdavbrowser.intent.INTENT_BIND_TRANSFER_SERVICE";
    
	/**
	 * Intent extra that holds the DB values for the to-be-inserted/updated record. 
	 */
	public static final String EXTRA_VALUES = "values";
	
	
	private static final String LOG_TAG = TransferManager.class.getSimpleName();
	
	
	/**
	 * Returns false for an empty path or when creating the directories fails. An existing path
	 * counts as success even if it is a regular file.
	 */
	public static boolean checkAndCreateDir(String path) {
		if(TextUtils.isEmpty(path)) {
			return false;
		}
		
		File dir = new File(path);
		if(!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns "<external storage>/<package name>/" with a trailing separator. With checkMounted
	 * set, it returns "" unless storage is mounted and the directory exists or can be created.
	 */
	public static String getAppDir(Context context, boolean checkMounted) {
		StringBuffer appDirBfr = new StringBuffer(Environment.getExternalStorageDirectory().toString());

		appDirBfr.append(File.separator).append(context.getPackageName());
		appDirBfr.append(File.separator);
		
		// When checkMounted is false, the path is returned without checking the mount state or
		// creating the directory.
		if(!checkMounted ||("mounted".equals(Environment.getExternalStorageState()) && checkAndCreateDir(appDirBfr.toString())))
			return appDirBfr.toString();
		else
			return "";
	}
	
	public static String getCacheDir(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}
	
	public static String getThumbnailDir(Context context) {
		StringBuffer appDirBfr = new StringBuffer(getAppDir(context, true));

		String appDir = "";
		if(!TextUtils.isEmpty(appDirBfr.toString())) {
			// No separator is added here because the app dir already ends with one, giving
			// ".../<package>/.thumbs".
			appDirBfr.append(".thumbs");
			appDir = appDirBfr.toString();
		}
		
		// checkAndCreateDir("") is false, so "" comes back when external storage is unavailable.
		if(checkAndCreateDir(appDir))
			return appDir;
		else
			return "";
	}
	
	/**
	 * Uses the app name string rather than the package name, so this directory differs from
	 * getAppDir. The result ends with a separator.
	 */
	public static String getDownloadDir(Context context, boolean checkMounted) {
		StringBuffer dlDirBfr = new StringBuffer(Environment.getExternalStorageDirectory().toString());

		dlDirBfr.append(File.separator);
		dlDirBfr.append(context.getString(R.string.connectbrowserlib_app_name));
		dlDirBfr.append(File.separator);
		dlDirBfr.append("Downloads");
		dlDirBfr.append(File.separator);
		
		if(!checkMounted ||(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkAndCreateDir(dlDirBfr.toString())))
			return dlDirBfr.toString();
		else
			return "";
	}
	
	
	/**
	 * Downloads a file synchronously and returns the local target path (directory + filename) 
	 * on success or <code>null</code> on error.
	 * 
	 * @param sardine The Sardine client to use; if <code>null</code>, one is created from the context.
	 * @param downloadURL The URL of the downloadable file.
	 * @param filename The local filename; if empty, the last URL path segment is used.
	 * @param downloadPath The download path (only directory, no filename).
	 * @param updateSystemMediaStore Whether to query the content length before downloading.
	 * @param context The context, expected to be a {@link HttpClientContext} if no Sardine client is given.
	 * @throws IOException
	 */
	public static String downloadFile(final Sardine sardine, final String downloadURL, 
			String filename, String downloadPath, 
			boolean updateSystemMediaStore, Context context) throws IOException {
		if (TextUtils.isEmpty(downloadURL)) {
			Log.e(LOG_TAG, "Failed to download file. Download URL not set.");
			return null;
		}
		
		if (TextUtils.isEmpty(filename)) {
			Uri uri = Uri.parse(downloadURL);
			// getLastPathSegment returns the decoded segment, or null when the URL has no path. A
			// null makes the stream overload return false.
			filename = uri.getLastPathSegment();
		}
		
		if (TextUtils.isEmpty(downloadPath)) {
			// If storage is not mounted this yields "", and the stream overload then fails with
			// "Download path not set".
			downloadPath = getDownloadDir(context, true);
		}
		
		Sardine dlSardine = null;
		if (sardine == null) {
			// With no client given, context must be an HttpClientContext. Only a null context is
			// turned into a null result.
			HttpClientContext httpCxt = (HttpClientContext) context;
			if (httpCxt == null) {
				return null;
			}
			
			dlSardine = SardineFactory.begin(httpCxt.getHttpClient(), httpCxt.getHttpContext());
		}
		else {
			dlSardine = sardine;
		}
		
		// query file length
		long contentLength = 0l;
		// contentLength is only queried when the flag is set; otherwise it stays 0.
		if (updateSystemMediaStore) {
			List<DavResource> resources = dlSardine.getResources(downloadURL, null);
			if (resources != null && resources.size() > 0) {
				contentLength = resources.get(0).getContentLength();
			}
		}
				
		// The stream is closed here in all cases, because the overload below never closes it.
		InputStream in = dlSardine.getInputStream(downloadURL);
		if (in != null) {
			try {
				return downloadFile(in, contentLength, filename, downloadPath, updateSystemMediaStore, context)
						? downloadPath + File.separator + filename : null;
			} finally {
				// make sure to close the stream again
				try {
					in.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error closing stream: " + e.getMessage(), e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Copies in to downloadPath/filename. Returns true only if the whole stream was written and
	 * the thread was not interrupted. in is not closed here.
	 */
	public static boolean downloadFile(final InputStream in, long contentLength, 
			String filename, String downloadPath, 
			boolean updateSystemMediaStore, Context context) throws IOException {
		if (TextUtils.isEmpty(downloadPath)) {
			Log.e(LOG_TAG, "Failed to download file. Download path not set.");
			return false;
		}
		
		if (TextUtils.isEmpty(filename)) {
			Log.e(LOG_TAG, "Failed to download file. Filename not set.");
			return false;
		}
		
		File destPath = new File(downloadPath);
		if (!destPath.exists()) {
			Log.i(LOG_TAG, new StringBuffer("Download directory does not exist yet. Creating \"")
					.append(downloadPath).append("\"").toString());
			// Only the last directory level is created. If that fails, opening the output stream
			// below throws.
			destPath.mkdir();
		}
		
		if (in == null) {
			return false;
		}
	
		// filename may come from a URL segment, and a value such as "../x" would land outside
		// downloadPath. The file is refused before anything is opened.
		File targetFile = new File(downloadPath, filename);
		if (!isInsideDir(destPath, targetFile)) {
			Log.e(LOG_TAG, "Failed to download file. Filename \"" + filename + "\" resolves outside the download path.");
			return false;
		}
		// An existing file with this name is truncated.
		FileOutputStream out = new FileOutputStream(targetFile);

		// dump inputstream to FS
		byte[] buffer = new byte[16384]; // 16K buffer size
		int len;
		
		try {
			while ((len = in.read(buffer)) != -1) {
				// Interruption is checked after each read, so the chunk just read is dropped. The
				// partial file is then deleted.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("Download of file " + filename 
							+ " was interrupted");
				}
				
				out.write(buffer, 0, len);
			}
			
		} catch (InterruptedException e) {
			Log.d(LOG_TAG, "Download interrupted: " + e.getMessage());
			if (targetFile.exists()) {
				targetFile.delete();
			}
			
			return false;
			
		} catch (IOException e) {
			if (targetFile.exists()) {
				targetFile.delete();
			}
			
			throw e;
			
		} finally {
			// An IOException from read or write still propagates after out is closed, and in that
			// case the partial file has already been deleted.
			out.close();
		}

		// The interrupt flag is left set, so an interrupt arriving after the last read also yields
		// false.
		return !Thread.currentThread().isInterrupted();
	}
	
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A trailing separator is required so that "/a/b" does not accept "/a/bc/x". For example,
		// "/a/b/" + "x" → "/a/b/x" passes, while "/a/bc/x" fails.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}
	
	public static Bitmap getThumbnailBitmap(Sardine sardine, Context context, String thumbUri) {
		File thumbFile = getThumbnailFile(sardine, context, thumbUri);
		if (thumbFile != null) {
			try {
				// decodeFile returns null for undecodable data. An OutOfMemoryError also ends in
				// null.
				return BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the cached thumbnail named after the MD5 of thumbUri, downloading it first if
	 * needed. Returns null when no file exists afterwards.
	 */
	public static File getThumbnailFile(Sardine sardine, Context context, String thumbUri) {
		File targetFile = getLocalThumbnailFilePathForUri(context, thumbUri);
		
		boolean ok;
		// An existing regular file is reused without being downloaded again. A directory at that
		// path is deleted, which only works when it is empty.
		if (!targetFile.exists() || !targetFile.isFile()) {
			if (targetFile.exists()) {
				targetFile.delete();
			}
			
			// download thumbnail from WebResource URI
			boolean success;
			
			try {
				Sardine dlSardine = null;
				if (sardine == null) {
					// With a null sardine, context must be an HttpClientContext and must not be
					// null.
					HttpClientContext httpCxt = (HttpClientContext) context;
					dlSardine = SardineFactory.begin(httpCxt.getHttpClient(), httpCxt.getHttpContext());
				}
				else {
					dlSardine = sardine;
				}
				
				InputStream in = dlSardine.getInputStream(thumbUri);
				if (in != null) {
					try {
						downloadFile(in, -1,targetFile.getName(), 
								targetFile.getParent(), false, context);
					} finally {
						// make sure to close the stream again
						try {
							in.close();
						} catch (Exception e) {
							Log.e(LOG_TAG, "Error closing stream: " + e.getMessage(), e);
						}
					}
				}
				
				// This is set even when in is null or the copy returned false. The final exists()
				// check decides the result instead, and an interrupted copy has already deleted
				// its file.
				success = true;
				
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error downloading thumbnail: " + e.getMessage());
				success = false;
			}
			
			if (success) {
				ok = true;
			}
			else {
				ok = false;
			}
		}	
		else {
			ok = true;
		}
		
		return (ok && targetFile.exists()) ? targetFile : null;
	}
	
	public static File getLocalThumbnailFilePathForUri(Context context, String thumbUri) {
		String thumbCacheDir = getThumbnailDir(context);
		// thumbUri must not be null. The hex digest gives a file name that contains no path
		// separators.
		String uriMd5 = md5(thumbUri);
		return new File(thumbCacheDir, uriMd5);
	}
	
	
	public static boolean isDownloadTargetAvailable() {
		return TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);
	}
	
	public static boolean isUploadSourceAvailable() {
		String mediaState = Environment.getExternalStorageState();
		boolean isMounted = TextUtils.equals(mediaState, Environment.MEDIA_MOUNTED); 
		boolean isMountedRO = TextUtils.equals(mediaState, Environment.MEDIA_MOUNTED_READ_ONLY);
		
		return isMounted || isMountedRO;
	}
	
	/**
	 * Starts a download for the given WebResource to the default download directory.
	 * The filename of the local target file is determined by the last URI path segment.
	 * 
	 * @param context The UI or service context that will call #Context.startService(Intent) 
	 * @param fileTitle A user-friendly name for the downloaded file. If empty, the resource name will be used instead.
	 * @param resourceUrl The URI of the remote file to download.
	 * @return <code>true</code> if the transfer was initiated successfully or <code>false</code> on failure.
	 */
	public static boolean startDownload(Context context, String fileTitle, String resourceUrl) {
		final Intent intent = new Intent("com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_START", null, context, TransferService.class);
		
		// simply use the last path segment as the local default file name
		final Uri sourceUri = Uri.parse(resourceUrl);
		final String filename = sourceUri.getLastPathSegment();
		// With checkMounted false, the directory is neither checked nor created. The decoded
		// filename is encoded again, as withAppendedPath expects an encoded segment.
		final String targetUrl = Uri.withAppendedPath(Uri.parse(getDownloadDir(context.getApplicationContext(), false)), Uri.encode(filename)).toString();
		final String title = TextUtils.isEmpty(fileTitle) ? filename : fileTitle;
		
		ContentValues values = TransferContract.TransferHelper.getDefaultTransferValues();
		values.put("direction", Integer.valueOf(1)); // 1 = download
		values.put("title", title);
		values.put("uri_source", sourceUri.toString());
		values.put("uri_target", targetUrl);		
		intent.putExtra(EXTRA_VALUES, values);
		
		Log.i(LOG_TAG, new StringBuffer("Initiating download: ").append(resourceUrl).toString());
		// startService returns null when the service cannot be found, which is reported as false.
		return (context.startService(intent) != null);
	}
	
	/**
	 * Starts an upload of the given local file to the given remote base URL.
	 * 
	 * @param context The UI or service context that will call #Context.startService(Intent)
	 * @param fileTitle A user-friendly name for the uploaded file. If empty, the source file name will be used instead.
	 * @param sourceUri The URI of the local file to upload.
	 * @param resourceBaseUrl The remote directory URL the file is uploaded to.
	 * @return <code>true</code> if the transfer was initiated successfully or <code>false</code> on failure.
	 */
	public static boolean startUpload(Context context, String fileTitle, String sourceUri, String resourceBaseUrl) {
		final Intent intent = new Intent("com.obtazo.android.webdavbrowser.intent.ACTION_TRANSFER_START", null, context, TransferService.class);
		
		// simply use the last path segment as the remote file name
		final Uri uploadUri = Uri.parse(sourceUri);
		final String filename = uploadUri.getLastPathSegment();
		// withAppendedPath expects an already encoded segment, and getLastPathSegment returns a
		// decoded one. That is why the name is encoded here.
		final String targetUrl = Uri.withAppendedPath(Uri.parse(resourceBaseUrl), Uri.encode(filename)).toString();
		final String title = TextUtils.isEmpty(fileTitle) ? filename : fileTitle;
		
		ContentValues values = TransferContract.TransferHelper.getDefaultTransferValues();
		values.put("direction", Integer.valueOf(2)); // 2 = upload
		values.put("title", title);
		values.put("uri_source", uploadUri.toString());
		values.put("uri_target", targetUrl);		
		intent.putExtra(EXTRA_VALUES, values);
		
		Log.i(LOG_TAG, new StringBuffer("Initiating upload: ").append(sourceUri).toString());
		return (context.startService(intent) != null);
	}
	
	
	public static String md5(String s) {
		try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        // getBytes uses the platform default charset, so the hash of non-ASCII URIs depends on
	        // it.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	    	Log.e(LOG_TAG, "Error generating MD5 hash: " + e.getMessage());
	        e.printStackTrace();
	    }
	    return null;
	}
}
