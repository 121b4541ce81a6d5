package com.obtazo.android.webdavbrowser.activity;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.webdavbrowser.ConnectionBinder;
import com.obtazo.android.webdavbrowser.ImageCache;
import com.obtazo.android.webdavbrowser.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Full-screen gallery of remote images. The image URIs come from EXTRA_IMG_URI_LIST, and the data
 * URI picks the first image shown. ImageCache downloads the images and reports back through
 * DownloadListener. The callbacks post their view changes to handlerGui, which was created in
 * onCreate on the UI thread.
 */
public class ViewImageActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener,
		ImageCache.DownloadListener
{

	/**
	 * The constant holding the name for the container to store the image uris
	 * tag.
	 */
	public static final String EXTRA_IMG_URI_LIST = "list_image_uri";

	/**
	 * Logging name of the ViewImageActivity class.
	 */
	public static final String LOG_TAG = ViewImageActivity.class
			.getSimpleName();

	private Gallery viewGallery = null;
	private ImageCache imgCache = null;
	private Handler handlerGui = null;

	private int iIndexStart = -1;
	private int iSizeTargetHeight = 100;
	private int iSizeTargetWidth = 100;
	
	private ConnectionBinder mBinder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);

		// starting the connection service in the background to start a session
		mBinder = new ConnectionBinder(this);
		mBinder.startAndBindService(null);

		Uri uriSelectedImage = getIntent().getData();

		ArrayList<String> listImageUris = getIntent().getStringArrayListExtra(
				ViewImageActivity.EXTRA_IMG_URI_LIST);

		List<Uri> listEntries = new ArrayList<Uri>(listImageUris.size());
		for (String szUri : listImageUris)
		{
			listEntries.add(Uri.parse(szUri));
		}

		// This is -1 when the selected URI is not in the list.
		iIndexStart = listEntries.indexOf(uriSelectedImage);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The target size is the screen size in pixels for the current orientation.
		iSizeTargetHeight = metrics.heightPixels;
		iSizeTargetWidth = metrics.widthPixels;

		handlerGui = new Handler();

		imgCache = new ImageCache(this, handlerGui, listEntries);
		imgCache.setTargetImageSize(iSizeTargetHeight, iSizeTargetWidth);

		// setup the view image component
		viewGallery = (Gallery) findViewById(R.id.view_image_gallery);

		// define the adapter that creates the single image view and fills in
		// the images
		viewGallery.setAdapter(new ImageAdapter());
		// No selection callbacks fire during a fling. Downloads therefore start only for the image
		// the gallery stops on.
		viewGallery.setCallbackDuringFling(false);

		viewGallery.setOnItemSelectedListener(this);
		viewGallery.setOnItemClickListener(this);

		viewGallery.setAlwaysDrawnWithCacheEnabled(true);

		viewGallery.setSelection(iIndexStart);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		mBinder.unbindService();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (imgCache != null)
		{
			imgCache.setDownloadListener(this);
			imgCache.startDownloads();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (imgCache != null)
		{
			// The listener is detached first so that no callbacks reach the paused activity. The
			// cache is then cleared, so images are downloaded again after onResume.
			imgCache.setDownloadListener(null);
			imgCache.cancelDownloads();
			imgCache.clear();
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.i(LOG_TAG, "Low memory detected: Clear cache.");

		if (imgCache != null)
		{
			imgCache.clear();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> view, View v, int iPosition,
			long iId)
	{
		Log.d(LOG_TAG, "Image on position " + iPosition + " was selected.");

		if (imgCache != null)
		{
			imgCache.startImageDownloadForIndex(iPosition);
		}
		// even immediately check if the progress needs to be displayed the
		// selected
		View viewSelected = (View) viewGallery.getItemAtPosition(iPosition);
		if (viewSelected != null)
		{
			ProgressBar pgrLoading = (ProgressBar) viewSelected
					.findViewById(R.id.view_image_item_wait);
			// Only a bar that is already visible is switched off and on again, so the newly
			// selected item redraws it. Hidden bars are left alone.
			if (pgrLoading.getVisibility() == View.VISIBLE)
			{
				pgrLoading.setVisibility(View.INVISIBLE);
				pgrLoading.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> view)
	{
	}

	@Override
	public void onItemClick(AdapterView<?> view, View v, int iPosition,
			long iId)
	{
		final Uri uriImage = imgCache.getUriImageForIndex(iPosition);
		String szMessage = null;
		if (uriImage != null)
		{
			szMessage = uriImage.getLastPathSegment();
		}

		if (szMessage != null)
		{
			Toast.makeText(
					this,
					szMessage,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns a new image view for a next item in the gallery.
	 */
	private class ImageAdapter extends BaseAdapter
	{
		/**
		 * Defines the size of the buffer to hold cached views to be used.
		 */
		static private final int SIZE_BUFFER_VIEWS = 3;

		/**
		 * Delay in ms to fetch a new view (in case it is already displayed the
		 * once another view was clicked).
		 */
		static private final int DELAY_FETCH_VIEW = 300;

		/**
		 * Holds at most three views, keyed by view id equal to gallery index: the current view and
		 * its two neighbours. getView ignores convertView and builds its views from this buffer.
		 * The most recently used view sits at the tail.
		 */
		private ArrayBlockingQueue<View> bufferViews = new ArrayBlockingQueue<View>(
				SIZE_BUFFER_VIEWS);

		/**
		 * Takes the given view and stores it to the view cache.
		 * 
		 * @param view
		 *            The view to be added to the view cache.
		 */
		private void addItem(View view)
		{
			// if the buffer is full remove one
			if (bufferViews.remainingCapacity() == 0)
			{
				// The head is the least recently used view, because getView moves every returned
				// view to the tail.
				View viewDelete = bufferViews.poll();
				Log.d(LOG_TAG, "Removed view " + viewDelete.getId()
						+ " from view cache");
			}

			bufferViews.offer(view);
			Log.d(LOG_TAG, "Added view " + view.getId() + " to view cache");

		}

		/**
		 * Creates a new view for a specific index.
		 * 
		 * @param iIndex
		 *            The index the view is meant for.
		 * @return A view with the image from the image cache for the given
		 *         index
		 */
		private View createViewForIndex(int iIndex)
		{
			// creating view on the fly
			View viewImageItem = View.inflate(ViewImageActivity.this,
					R.layout.view_image_item, null);

			// The id is set to the index so that getItem can find the view again. These ids are
			// indices, not resource ids.
			viewImageItem.setId(iIndex);
			viewImageItem.setMinimumWidth(iSizeTargetWidth);

			// adding the view to the internal cache
			addItem(viewImageItem);

			// searching for the only image item view
			ImageView imgItem = (ImageView) viewImageItem
					.findViewById(R.id.view_image_item_image);

			if (imgItem != null)
			{
				imgItem.setMinimumWidth(iSizeTargetWidth);

				// check if the image is already cached ...
				Drawable imgCached = imgCache.getDrawableForIndex(iIndex);
				if (imgCached != null)
				{
					imgItem.setImageDrawable(imgCached);
				}
			}

			// situating the progress bar if the image download was already
			// started
			if (imgCache.hasDownloadforIndex(iIndex))
			{
				ProgressBar pgrLoading = (ProgressBar) viewImageItem
						.findViewById(R.id.view_image_item_wait);

				if (pgrLoading != null)
				{
					pgrLoading.setVisibility(View.VISIBLE);
				}
			}

			return viewImageItem;
		}

		/**
		 * Notifies the view adaptor once that a new view was selected to be
		 * displayed.
		 * 
		 * @param iIndex
		 *            The index of the view to be fetched.
		 */
		private void fetchViewWithIndex(final int iIndex)
		{
			// only selected a view inside the range of valid indices
			if (iIndex >= 0 && iIndex < getCount())
			{
				handlerGui.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						// This is re-checked after the delay, because getView may have created the
						// view in the meantime. Without the check the buffer could hold two views
						// for one index.
						if (getItem(iIndex) == null)
						{
							// adding the new view into the cache
							createViewForIndex(iIndex);
						}

					}
				}, DELAY_FETCH_VIEW);
			}
		}

		@Override
		public int getCount()
		{
			return imgCache.getImageCount();
		}

		@Override
		public Object getItem(int position)
		{
			for (View iterView : bufferViews)
			{
				if (iterView.getId() == position)
				{
					return iterView;
				}
			}

			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Log.d(LOG_TAG, "View on position " + position + " was requested.");

			// creating a new view or reuse one ...
			View viewItem = (View) getItem(position);

			if (viewItem == null)
			{
				viewItem = createViewForIndex(position);
			}

			// if the internal buffer contains the view force to place it on
			// top if view cache
			if (bufferViews.remove(viewItem))
			{
				bufferViews.offer(viewItem);
			}

			// trigger fetch of left and right view that may be used next
			fetchViewWithIndex(position - 1);
			fetchViewWithIndex(position + 1);

			return viewItem;
		}
	}

	@Override
	public void onDownloadStarted(int iIndex)
	{
		updateProgressForIndex(iIndex, true);

	}

	@Override
	public void onDownloadFinished(int iIndex)
	{
		updateProgressForIndex(iIndex, false);
	}

	@Override
	public void onImageLoaded(final int iIndexFinal)
	{
		// The drawable is read on the callback's thread, and only the view update is posted to the
		// UI thread.
		final Drawable imgNew = imgCache.getDrawableForIndex(iIndexFinal);
		if (imgNew != null)
		{
			handlerGui.post(new Runnable()
			{

				@Override
				public void run()
				{
					// look for the image view holding the new image, in order
					// to set it
					View viewItem = (View) viewGallery
							.getItemAtPosition(iIndexFinal);

					// This is null when the view is not buffered. createViewForIndex picks up the
					// cached drawable when the view is built later.
					if (viewItem != null)
					{
						((ImageView) viewItem
								.findViewById(R.id.view_image_item_image))
								.setImageDrawable(imgNew);
					}
				}
			});
		}
	}

	protected void updateProgressForIndex(final int iIndex,
			final boolean bVisible)
	{
		handlerGui.post(new Runnable()
		{

			@Override
			public void run()
			{
				View viewItem = (View) viewGallery.getItemAtPosition(iIndex);
				if (viewItem != null)
				{
					ProgressBar pgrLoading = (ProgressBar) viewItem
							.findViewById(R.id.view_image_item_wait);

					// set the progress bar visible or invisible
					pgrLoading.setVisibility((bVisible) ? View.VISIBLE
							: View.INVISIBLE);
				}
			}
		});
	}
}
