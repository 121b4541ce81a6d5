package com.obtazo.android.webdavbrowser.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.obtazo.android.common.StringUtils;
import com.obtazo.android.webdavbrowser.ConnectionBinder;
import com.obtazo.android.webdavbrowser.MediaFileHelper;
import com.obtazo.android.webdavbrowser.R;
import com.obtazo.android.webdavbrowser.TransferManager;
import com.obtazo.android.webdavbrowser.provider.TransferContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives share intents from other apps and uploads each shared item to the server given in
 * EXTRA_SERVER_URI. It has no layout: it queues the transfers with TransferManager and finishes
 * within onCreate.
 */
public class UploadActivity extends Activity
{
	/** 
	 * Logging tag for this class.
	 */
	public static final String LOG_TAG = UploadActivity.class
			.getSimpleName();

	/**
	 * Key for extras containing the uri to the server to upload the files to.
	 */
	public static final String EXTRA_SERVER_URI = "target_server_uri";

	/**
	 * Actions that can trigger an upload.
	 */
	private final static String[] ARRAY_EXTERNAL_ACTIONS = {
			Intent.ACTION_SEND, Intent.ACTION_SENDTO,
			Intent.ACTION_SEND_MULTIPLE };

	private ConnectionBinder mBinder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		if (isExternalUploadIntent(getIntent()))
		{
			// When another app starts this activity in a new task, the task is sent to the back so
			// that this screenless activity does not come to the front. This only happens for the
			// external share actions.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
			{
				Log.v(LOG_TAG, "Move task to the back of the activity stack");
				moveTaskToBack(true);
			}
		}

		// starting the connection service in the background to start a session
		mBinder = new ConnectionBinder(this);
		mBinder.startAndBindService(null);

		List<Uri> listUriContent = new ArrayList<Uri>();

		// Sources are tried in order: the data URI, then a single EXTRA_STREAM, then a list
		// EXTRA_STREAM. A later source is read only if the earlier ones gave nothing, so an intent
		// with both data and streams uploads only the data URI.
		Uri uri = getIntent().getData();
		if (uri != null)
		{
			listUriContent.add(uri);
		}

		if (listUriContent.isEmpty())
		{
			// For ACTION_SEND_MULTIPLE the stream extra is a list. This typed lookup then gives
			// nothing, and the list lookup below runs.
			uri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null)
			{
				listUriContent.add(uri);
			}
		}

		if (listUriContent.isEmpty())
		{
			List<Uri> listUriIntent = getIntent().getParcelableArrayListExtra(
					Intent.EXTRA_STREAM);
			if (listUriIntent != null)
			{
				for (Uri uriAdd : listUriIntent)
				{
					listUriContent.add(uriAdd);
				}
			}
		}

		String szServerUri = getIntent().getStringExtra(EXTRA_SERVER_URI);
		Uri uriServer = szServerUri != null ? Uri.parse(szServerUri) : null;

		for (Uri uriContent : listUriContent)
		{
			if (uriServer != null)
			{
				startUpload(uriContent, uriServer);
			}
		}

		// A text-only share has no content URI. It is not uploaded, and the user gets a toast
		// instead.
		if (listUriContent.isEmpty() && getIntent().hasExtra(Intent.EXTRA_TEXT))
		{
			Log.i(LOG_TAG, "Triggered with text message");
			final String szAppName = getString(R.string.connectbrowserlib_app_name);
			Toast.makeText(
					this,
					getString(
							R.string.connectbrowserlib_upload_not_supported,
							szAppName), Toast.LENGTH_LONG).show();
		}

		// The activity reports success and finishes even when nothing was queued. The transfers
		// continue in TransferManager.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Releases the binding made in onCreate.
		mBinder.unbindService();
	}

	protected void startUpload(Uri uriContent, Uri uriServer)
	{
		Log.i(LOG_TAG,
				new StringBuffer("Uploading ").append(uriContent.toString())
						.append(" to ").append(uriServer.toString()).toString());

		MediaFileHelper mediaFileHelper = new MediaFileHelper(this, uriContent);

		// extract real file from content
		Uri uriLocalFile = mediaFileHelper.getUriFile();

		// Content that cannot be resolved to a local file is skipped without any message.
		if (uriLocalFile != null)
		{
			// getting the file name for the local file
			String szFilename = uriLocalFile.getLastPathSegment();

			//collecing the complete target uri for the server
			uriServer = Uri.withAppendedPath(uriServer,
					getServerPathForContent(mediaFileHelper));

			TransferManager.startUpload(this, szFilename,
					uriLocalFile.toString(), uriServer.toString());
		}

	}

	/**
	 * The MIME type picks the folder scheme. Image is checked first, then audio, then video.
	 * Anything else goes to the data folder.
	 */
	protected String getServerPathForContent(MediaFileHelper mediaFileHelper)
	{
		final String szMimeType = mediaFileHelper.getMimeType();

		if (MediaFileHelper.isTypeOfImage(szMimeType))
		{
			// storing phots in [Pictures_Server_Path/<yyyy>/<mm>]
			return getServerPathForImage(mediaFileHelper);
		}
		else if (MediaFileHelper.isTypeOfAudio(szMimeType))
		{
			// storing music in [Music_Server_Path/<artist>/<album>]
			return getServerPathForAudio(mediaFileHelper);
		}
		else if (MediaFileHelper.isTypeOfVideo(szMimeType))
		{
			// storing videos in [Video_Server_Path/<yyyy>/<mm>]
			return getServerPathForVideo(mediaFileHelper);
		}
		// as default we use the DATA_Server_Path/[data directory]
		return getServerPathForDataFiles(mediaFileHelper);
	}

	private String getServerPathForImage(MediaFileHelper mediaFileHelper)
	{
		// constructing the path [Pictures_Server_Path/<yyyy>/<mm>]
		return getServerPathForImageVideo(
				MediaFileHelper.DirectoryServer.Pictures.name(),
				mediaFileHelper);
	}

	private String getServerPathForVideo(MediaFileHelper mediaFileHelper)
	{
		return getServerPathForImageVideo(
				MediaFileHelper.DirectoryServer.Video.name(), mediaFileHelper);
	}

	/**
	 * Generates a complete server path to store an image or video.
	 * The path for images and videos is constructed as follows:
	 * [<type>/<yyyy>/<mm>], e.g. "Pictures/2011/08/" 
	 * 
	 * @param szFolderType The type of the folder, e.g.
	 *        "Pictures" or "Video".
	 * @param mediaFileHelper A reference to a media file helper to generate
	 *        the path with help of the content information.
	 * @return A complete path for the server for a certain picture type like
	 *         <code>Pictures/<yyyy>/<mm></code> e.g. 
	 *         <code>Pictures/2011/08/</code>
	 */
	private String getServerPathForImageVideo(
			final String szFolderType, MediaFileHelper mediaFileHelper)
	{
		// reserving buffer for the complete path
		StringBuffer pathServer = new StringBuffer(szFolderType).append(
				File.separator);

		// collecting the date taken and date added information
		ContentValues valuesGallery = mediaFileHelper.getContent(new String[] {
				"datetaken",
				"date_added" });

		// using the date taken first and extracting the following
		// strings that represent the year and month
		long timeMillis = 0;
		// These stay null when no timestamp is found, so the result is only the type folder, e.g.
		// "Pictures/".
		String szYear = null, szMonth = null;

		if (valuesGallery != null)
		{
			// getting first date taken information and only on failure the date
			// added information
			timeMillis = TransferContract.TransferHelper.getLongValue(valuesGallery
					.getAsLong("datetaken"));
			// A zero or missing "datetaken" falls back to "date_added".
			if (timeMillis == 0)
			{
				timeMillis = TransferContract.TransferHelper.getLongValue(valuesGallery
						.getAsLong("date_added"));
			}
		}

		// no time, no time dependant directory
		if (timeMillis > 0)
		{
			Date dateImage = new Date(timeMillis);
			// Formats in the device's local time zone. For example, 1313400000000 ms gives "2011"
			// and "08", so the path is "Pictures/2011/08/".
			szYear = DateFormat.format("yyyy", dateImage).toString();
			szMonth = DateFormat.format("MM", dateImage).toString();
		}

		// The empty checks keep "//" out of the path.
		if (!TextUtils.isEmpty(szYear))
		{
			pathServer.append(szYear).append(File.separator);
		}
		if (!TextUtils.isEmpty(szMonth))
		{
			pathServer.append(szMonth).append(File.separator);
		}

		return pathServer.toString();
	}

	/**
	 * Generates a complete server path to store an audio file. The path for
	 * audio files is constructed as follows:
	 * [<type>/<artist>/<album>], e.g. "Music/Some Artist/Some Album/" If
	 * album or artist are not set, they are dropped.
	 * 
	 * @param mediaFileHelper
	 *            A reference to a media file helper to generate the path with
	 *            help of the content information.
	 * @return A complete path for the server for an audio file like
	 *         <code>Music/<artist>/<album>/</code>
	 */
	private String getServerPathForAudio(MediaFileHelper mediaFileHelper)
	{
		// prepare for the final path
		StringBuffer pathServer = new StringBuffer(
				MediaFileHelper.DirectoryServer.Music.name()).append(
				File.separator);

		// collecting the artist and album information
		ContentValues valuesGallery = mediaFileHelper.getContent(new String[] {
				"artist",
				"album" });

		// A missing artist or album is left out. With only an artist the result is
		// "Music/<artist>/".
		String szArtist = null, szAlbum = null;

		if (valuesGallery != null)
		{
			// getting the artist and album information
			szArtist = valuesGallery
					.getAsString("artist");

			szAlbum = valuesGallery
					.getAsString("album");
		}

		// encoding them to drop any unwanted characters in the directory
		if (!TextUtils.isEmpty(szArtist))
		{
			// Each name is encoded before it is appended, because the whole path is later appended
			// to the server URI as already encoded.
			szArtist = StringUtils.encodeUriPathName(szArtist);
			pathServer.append(szArtist).append(File.separator);
		}
		if (!TextUtils.isEmpty(szAlbum))
		{
			szAlbum = StringUtils.encodeUriPathName(szAlbum);
			pathServer.append(szAlbum).append(File.separator);
		}

		return pathServer.toString();
	}

	/**
	 * Generates a complete server path to store data files. The path for data
	 * files is constructed as follows: [<type>], e.g. "MySyncUPFiles/"
	 * 
	 * @param mediaFileHelper
	 *            A reference to a media file helper (currently unused).
	 * @return The server path for data files, <code>MySyncUPFiles/</code>
	 */
	private String getServerPathForDataFiles(MediaFileHelper mediaFileHelper)
	{
		// create the potential directory for data files
		StringBuffer pathServer = new StringBuffer(
				MediaFileHelper.DirectoryServer.MySyncUPFiles.name())
				.append(File.separator);

		return pathServer.toString();
	}

	/**
	 * Examines if the intent possibly leads to an upload.
	 * 
	 * @param intent
	 *            The intent to checked for considering an upload
	 * @return True, if the intent possible lead to an upload, otherwise false.
	 */
	public static boolean isExternalUploadIntent(Intent intent)
	{
		if (intent != null)
		{
			// A null action matches nothing, since equals is called on the constant. A null intent
			// gives false.
			final String ACTION_CURRENT = intent.getAction();
			for (String szAction : ARRAY_EXTERNAL_ACTIONS)
			{
				if (szAction.equals(ACTION_CURRENT))
				{
					// event matches action
					return true;
				}
			}
		}
		return false;
	}
}
