package com.obtazo.android.webdavbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Caches one drawable per URI index, loading from local files first and downloading otherwise.
 * Results arrive through DownloadListener callbacks, some of them from worker threads.
 */
public class ImageCache
{
	// Public constants
	public final static int IMG_DOWNLOAD_DELAY = 1000;
	
	public static final String LOG_TAG = ImageCache.class.getSimpleName();
	
	// Private constants
	protected final static int STATUS_NONE = 0;
	/**
	 * Each status is a single bit so one index can hold several at once. Callers combine them with
	 * +, which equals | only while the bits stay distinct.
	 */
	protected final static int STATUS_THUMB_LOAD = 1;
	protected final static int STATUS_FILE_LOAD = 2;
	protected final static int STATUS_THUMB_DONE = 4;
	protected final static int STATUS_FILE_DONE = 8;
	
	// Members
	private Context context;
	private String strDownloadDir;
	private List<Uri> listUris;
	private int[] arrayStatus;
	private BlockingQueue<Integer> queueThumbs;
	private ExecutorService executorDownload;
	private Future<?> futureThumb;
	private Future<?> futureImage;
	private Runnable runImage;
	private Handler handlerGui;
	private int iIndexDownload;
	private int iSizeTargetHeight;
	private int iSizeTargetWidth;
	/**
	 * Concurrent map because worker threads write entries while the caller reads them. Soft
	 * references let the VM drop bitmaps under memory pressure.
	 */
	private AbstractMap<Integer, SoftReference<Drawable>> mapDrawable;
	
	private DownloadListener
		listener;
	
	public interface DownloadListener
	{
		void onImageLoaded(int index);
		void onDownloadStarted(int index);
		void onDownloadFinished(int index);
	}
	
	public ImageCache(Context context, Handler handler, List<Uri> listUris)
	{
		this.context = null;
		this.strDownloadDir = null;
		this.listUris = null;
		this.arrayStatus = null;
		this.queueThumbs = null;
		this.executorDownload = null;
		this.futureThumb = null;
		this.futureImage = null;
		this.runImage = null;
		this.handlerGui = null;
		this.iIndexDownload = -1;
		this.iSizeTargetHeight = 100;
		this.iSizeTargetWidth = 100;
		this.mapDrawable = new ConcurrentHashMap<Integer, SoftReference<Drawable>>();
		this.listener = null;
		
		this.context = context;
		this.handlerGui = handler;
		this.listUris = listUris;
		// The status array is sized once here, so every index used later must be below the list
		// size at construction time.
		this.arrayStatus = new int[listUris.size()];
		
		// Get the current download dir
		strDownloadDir = TransferManager.getDownloadDir(context.getApplicationContext(), true);
		
		initTreading();
	}
	
	// Private methods
	private void initTreading()
	{
		// Queue and thread for downloading the thumbnails.
		queueThumbs = new LinkedBlockingQueue<Integer>();
		// A cached pool gives the endless thumbnail loop and each full-image download their own
		// threads, so neither waits for the other.
		executorDownload = Executors.newCachedThreadPool();
	}
	
	public void startDownloads()
	{
		// Submit thumb download task
		futureThumb = executorDownload.submit(new DownloadThumbnailsTask());
	}
	
	public void cancelDownloads()
	{
		// Remove callbacks
		if(runImage != null)
			handlerGui.removeCallbacks(runImage);
		
		// Try to kill thumbnail download task
		if(futureThumb != null) futureThumb.cancel(true);
		
		// Try to kill image download task
		if(futureImage != null) futureImage.cancel(true);
		
		// Reset so that a later startImageDownloadForIndex call for the same index is not ignored.
		if(iIndexDownload >= 0)
			iIndexDownload = -1;
	}
	
	public void clear()
	{
		mapDrawable.clear();
	}
	
	public Drawable getDrawableForIndex(int index)
	{
		Drawable dr = null;
		
		// A key can remain with a cleared soft reference, so a null result means either never
		// loaded or dropped by the VM.
		if(mapDrawable.containsKey(index))
		{
			dr = mapDrawable.get(index).get();
			if(dr == null)
				Log.d(LOG_TAG, "SoftRef was dereferenced on index " + index);
		}
		
		// Notify thumbnail worker to get it
		if(dr == null)
			loadDrawableForIndex(index);
		
		return dr;
	}
	
	/**
	 * Local files are decoded on the calling thread; only the network fetch goes to the thumbnail
	 * worker.
	 */
	public void loadDrawableForIndex(int index)
	{
		Bitmap bm = null;
		
		// Try to load it from local storage
		bm = getLocalImageForIndex(index);
		
		if(bm != null)
		{
			// Create drawable
			final BitmapDrawable dr =
				new BitmapDrawable(context.getResources(), bm);
			
			// Put it into the cache as soft reference
			mapDrawable.put(index, new SoftReference<Drawable>(dr));
			
			//Trigger callback
			informImageLoaded(index);
		}
		// Need to download it
		else
		{
			// Start the thumbnail download
			startThumbDownloadForIndex(index);
		}
	}
	
	// Internal convenience methods
	private Bitmap getLocalImageForIndex(int index)
	{
		Bitmap bmResult = null;
		
		// First try to get the image from local storage
		Uri uriImg = getUriImageForIndex(index);
		// The full image is preferred over the thumbnail. An index whose file is still downloading
		// is skipped, so a partial file is not decoded.
		if(!hasImageStatusForIndex(index, ImageCache.STATUS_FILE_LOAD)
				&& uriImg != null)
		{
			File file = new File(strDownloadDir, uriImg.getLastPathSegment());
			if(file.exists())
			{
				Bitmap bmTmp = getScaledBitmap(file);
				if(bmTmp != null)
				{
					// Consider the image as loaded
					addImageStatus(index, ImageCache.STATUS_FILE_DONE);
					bmResult = bmTmp;
				}
			}
		}
		
		// If it is not local
		if(bmResult == null)
		{
			// Then try to get the thumbnail from local storage
			Uri uriThumb = getUriThumbForIndex(index);
			if(!hasImageStatusForIndex(index, ImageCache.STATUS_THUMB_LOAD)
				&& uriThumb != null)
			{
				File fileThumb = TransferManager.getLocalThumbnailFilePathForUri(
						context.getApplicationContext(), uriThumb.toString());
				if(fileThumb.exists())
				{
					Bitmap bmTmp = getScaledBitmap(fileThumb);
					if(bmTmp != null)
					{
						// Consider the image as loaded
						addImageStatus(index, ImageCache.STATUS_THUMB_DONE);
						bmResult = bmTmp;
					}
				}
			}
		}
		return bmResult;
	}
	
	public Uri getUriThumbForIndex(int index) throws IndexOutOfBoundsException
	{
		Uri uriRet;
		
		synchronized (listUris) {
			uriRet = listUris.get(index);
		}
		// Only URIs with a query have a thumbnail source; any other URI yields null.
		if (uriRet == null || uriRet.getQuery() == null)
			uriRet = null;

		return uriRet;
	}
	
	public Uri getUriImageForIndex(int index) throws IndexOutOfBoundsException
	{
		Uri uriRet = null;

		synchronized (listUris) {
			uriRet = listUris.get(index);
		}
		if (uriRet != null) {
			// Rebuild the URI without its query, keeping scheme, authority and path
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme(uriRet.getScheme()).authority(
					uriRet.getAuthority()).path(uriRet.getPath());
			uriRet = uriBuilder.build();
		}

		return uriRet;
	}
	
	public int getImageCount()
	{
		return listUris.size();
	}
	
	public void setTargetImageSize(int sizeThumbHeight, int sizeThumbWidth)
	{
		iSizeTargetHeight = sizeThumbHeight;
		iSizeTargetWidth  = sizeThumbWidth;
	}
	
	/**
	 * The LOAD bit must be set before informDownloadStarted, which only notifies while a LOAD bit
	 * is present. The same index can be queued again while it is still loading.
	 */
	protected void startThumbDownloadForIndex(int index)
	{
		// Set state that is loading
		addImageStatus(index, ImageCache.STATUS_THUMB_LOAD);
		
		// Notify the user, that the image is starting to load...
		informDownloadStarted(index);
		
		// Notify background download thread
		queueThumbs.offer(index);
	}
	
	public void startImageDownloadForIndex(int index)
	{
		// Debounce: each call within IMG_DOWNLOAD_DELAY ms replaces the pending trigger, so only
		// the last index chosen while scrolling is downloaded. The current index and files already
		// loading or loaded are ignored.
		if(iIndexDownload != index
				&& !hasImageStatusForIndex(index, 
						ImageCache.STATUS_FILE_LOAD + ImageCache.STATUS_FILE_DONE))
		{
			if(runImage != null)
				handlerGui.removeCallbacks(runImage);
			
			Log.d(LOG_TAG, "Trigger download for index " + index);
			// The previous index is passed along so its LOAD bit can be cleared if its download is
			// cancelled.
			runImage = new TriggerImageDownloadTask(index, iIndexDownload);
			iIndexDownload = index;
			
			// Retrigger current download, but after specific timeout
			handlerGui.postDelayed(runImage, IMG_DOWNLOAD_DELAY);
		}
	}
	
	public void setDownloadListener(DownloadListener listener)
	{
		this.listener = listener;
	}
	
	public boolean hasDownloadforIndex(int index)
	{
		// True while either a thumbnail or a full-image load is in progress.
		return hasImageStatusForIndex(index, ImageCache.STATUS_FILE_LOAD
				+ ImageCache.STATUS_THUMB_LOAD);
	}
	
	// Status management
	protected void informDownloadStarted(int index)
	{
		if(listener != null
				&& hasImageStatusForIndex(index, 
						ImageCache.STATUS_FILE_LOAD + ImageCache.STATUS_THUMB_LOAD))
			listener.onDownloadStarted(index);
	}
	
	protected void informDownloadFinished(int index)
	{
		// Fires only after both LOAD bits are cleared, so remImageStatus must run before this
		// call.
		if(listener != null
			&& !hasImageStatusForIndex(index, 
					ImageCache.STATUS_FILE_LOAD + ImageCache.STATUS_THUMB_LOAD))
			listener.onDownloadFinished(index);
	}
	
	protected void informImageLoaded(int index)
	{
		if(listener != null
				&& hasImageStatusForIndex(index, 
						ImageCache.STATUS_FILE_DONE + ImageCache.STATUS_THUMB_DONE))
			listener.onImageLoaded(index);
	}
	
	// Bitmap related
	protected Bitmap getScaledBitmap(File file)
	{
		Bitmap bm = null;
		
		try
		{
			// Get target size
			float fZoomHeight;
            float fZoomWidth;
            
            // Init bitmap options
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			// First decode only to get dimensions without allocating memory
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			
			// Example: a 1000x500 image with a 100x100 target gives zoom 5 for height and 10 for
			// width, so fZoom is 10.
			fZoomHeight = (float) options.outHeight / (float) iSizeTargetHeight;
			fZoomWidth = (float) options.outWidth / (float) iSizeTargetWidth;
            
			float fZoom = Math.max(fZoomHeight, fZoomWidth);
            // fZoom below 1 means the image is smaller than the target on both sides, and the else
            // branch scales it up.
            if (fZoom >= 1)
            {
                // Set correct resizes of bitmap
            	options.inSampleSize = (int) fZoom;
            	// Now decode into bitmap
    			options.inJustDecodeBounds = false;
    			// Also purge if not more referenced
    			options.inPurgeable = true;
    			// Share, so future decodes wont blow up the heap!
    			options.inInputShareable = true;
    			// Try decode
    			bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
            else
            {
                // Decode without resize
            	Bitmap bmTmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            	
            	// A file that fails to decode is deleted, so later calls do not try it again.
            	if (bmTmp != null)
            	{
	                // Target Values
	                int iTargetWidth = iSizeTargetWidth;
	                // Fit to width first. Example: a 50x25 image with a 100x100 target has
	                // fZoomWidth 0.5, which gives 100x50.
	                int iTargetHeight = (int) ((float) options.outHeight / fZoomWidth);
	                
	                // Check height
	                if (iTargetHeight > iSizeTargetHeight)
	                {
	                    // Scale to height
	                	iTargetHeight = iSizeTargetHeight;
	                	// Example: a 25x50 image would reach height 200, so it is fitted to height
	                	// instead and becomes 50x100.
	                	iTargetWidth = (int)((float) options.outWidth / fZoomHeight);
	                }
	                
	                // Resize
	                bm = Bitmap.createScaledBitmap(bmTmp, iTargetWidth, iTargetHeight, true);
	                // The unscaled source is no longer needed once the scaled copy exists.
	                bmTmp.recycle();
	                bmTmp = null;
            	}
            	else
            	{
            		// Image file could not be decoded, delete it
            		file.delete();
            	}
            }
		} catch (OutOfMemoryError e)
		{
			// Out of memory yields null instead of ending the worker thread.
			Log.e(LOG_TAG, "Failed to decode image to target bitmap. " + e.getMessage());
			e.printStackTrace();
			
			// Free up some space
            System.gc();
		}
		
		return bm;
	}
	
	// Status tracking methods
	protected void addImageStatus(int index, int status)
	{
		synchronized(arrayStatus)
		{
			// Read-modify-write from the GUI and worker threads; without the lock, a concurrent
			// update could be lost.
			arrayStatus[index] = arrayStatus[index] | status;
		}
	}
	
	protected void remImageStatus(int index, int status)
	{
		synchronized(arrayStatus)
		{
			arrayStatus[index] = arrayStatus[index] & ~status;
		}
	}
	
	protected int getImageStatusForIndex(int index)
	{
		synchronized(arrayStatus)
		{
			return arrayStatus[index];
		}
	}
	
	protected boolean hasImageStatusForIndex(int index, int iStatus2Search)
	{
		int iStatus;
		
		synchronized(arrayStatus)
		{
			iStatus = arrayStatus[index];
		}
		
		// True if any of the searched bits is set, not only when all are.
		return (iStatus & iStatus2Search) != 0x00;
	}
	
	/**
	 * Runs on the GUI handler after the delay and replaces the running full-image download with
	 * the newly selected index.
	 */
	class TriggerImageDownloadTask implements Runnable
	{
		private int iIndexCurrent;
		private int iIndexPrevious;
		
		public TriggerImageDownloadTask(int current, int previous)
		{
			iIndexCurrent = -1;
			iIndexPrevious = -1;
			
			iIndexCurrent = current;
			iIndexPrevious = previous;
		}
		
		public void run() {
			
			// Cancel old download if possible
			if (futureImage != null && futureImage.cancel(true))
			{
				if(iIndexPrevious >= 0)
				{
					// Remove download state
					remImageStatus(iIndexPrevious, ImageCache.STATUS_FILE_LOAD);
					
					// Trigger download finished
					informDownloadFinished(iIndexPrevious);
				}
			}
			
			// Download current
			futureImage = executorDownload.submit(new DownloadImageTask(iIndexCurrent));
		}
	}

	// Nested class implementation
	private class DownloadImageTask implements Runnable {

		private int iIndex;

		public DownloadImageTask(int index) {
			iIndex = -1;

			iIndex = index;
		}

		public void run() {
			Log.d(LOG_TAG, "Start download of " + String.valueOf(iIndex));

			Uri uri = null;

			if (iIndex >= 0) {
				uri = getUriImageForIndex(iIndex);
			}

			if (uri != null) {
				// Set state that is loading
				addImageStatus(iIndex, ImageCache.STATUS_FILE_LOAD);

				// Notify the user, that the image is starting to load...
				informDownloadStarted(iIndex);

				// Download the file into the download dir
				String strDstPath = null;
				try {
					strDstPath = TransferManager.downloadFile (
							null,
							uri.toString(),
							null,
							strDownloadDir,
							false,
							context.getApplicationContext());
				} catch (IOException e) {
					Log.e(LOG_TAG,
							"I/O Error during download: " + e.getMessage());
				}

				// An empty path is treated as a cancelled or failed download.
				if (!TextUtils.isEmpty(strDstPath)) {
					// Get new bitmap
					Bitmap bmTarget = getScaledBitmap(new File(strDstPath));

					if (bmTarget != null) {
						// Create drawable
						final BitmapDrawable dr = new BitmapDrawable(
								context.getResources(), bmTarget);

						// Put it into the cache as soft reference
						mapDrawable.put(iIndex, new SoftReference<Drawable>(dr));

						// Set state that is loaded
						addImageStatus(iIndex, ImageCache.STATUS_FILE_DONE);

						// Notify the user, that the image is loaded...
						informImageLoaded(iIndex);

						Log.d(LOG_TAG, "Download of "
								+ uri.getLastPathSegment()
								+ " (index " + iIndex + ") was successful.");
					}
				} else {
					Log.d(LOG_TAG, "Download of " + uri.getLastPathSegment()
							+ " (index " + iIndex + ") was canceled!");
				}

				// Remove download state
				remImageStatus(iIndex, ImageCache.STATUS_FILE_LOAD);

				// Trigger download finished
				informDownloadFinished(iIndex);
			}
		}
	}
	
	/**
	 * Single consumer: thumbnails are fetched one at a time in queue order.
	 */
	private class DownloadThumbnailsTask implements Runnable {

		public void run() {
			boolean bInterrupted = false;
			
			do
			{
				// Reset index
	            int iIndex = -1;
	
	            try
	            {
	                // Wait for a new element for download
	                iIndex = queueThumbs.take();
	            }
	            catch (InterruptedException e)
	            {
	                // Reset index
	                bInterrupted = true;
	                iIndex = -1;
	                Log.d(LOG_TAG, "Thumbnail download interrupted");
	            }
	
	            if(iIndex >= 0)
	            {
	            	// Download for index
	                Uri uri = getUriThumbForIndex(iIndex);
	                if(uri != null)
	                {
	                	File file = TransferManager.getThumbnailFile(
	                			null, context.getApplicationContext(),
	                			uri.toString());
	                	if(file != null)
	                	{
			            	// Get new bitmap
	                		final Bitmap bm = getScaledBitmap(file);
			            	if (bm != null)
			            	{
			            	
			                    // Create drawable
			                    final BitmapDrawable dr = new BitmapDrawable(
			                            context.getResources(), bm);
			
			                    // Put it into the cache as soft reference
			                    mapDrawable.put(iIndex, new SoftReference<Drawable>(
			                    		dr));
			                    
			                    // Set state that is loaded
			                    addImageStatus(iIndex, ImageCache.STATUS_THUMB_DONE);
			                    
			                    // Notify the user, that the image is loaded...
			                    informImageLoaded(iIndex);
			            	}
	                	}
	                }
	                
	                // Remove download state
	                remImageStatus(iIndex, ImageCache.STATUS_THUMB_LOAD);
	                
			      // Trigger download finished
			      informDownloadFinished(iIndex);
	            }
	            
	          // Thread.interrupted also clears the flag. An interrupt that arrives during a
	          // download ends the loop after that item.
	          bInterrupted |= Thread.interrupted();
			} while(!bInterrupted);
        }
    }
}
