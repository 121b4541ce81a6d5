package com.obtazo.android.neroconnect.services.mediaservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;

import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.filehelper.FileAccess;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebMethod.Method;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebParam.Mode;
import com.obtazo.android.webservice.annotation.WebParam.Type;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The MediaService class provides APIs to manage playlists and audio files.
 * 
 */
@WebService
public class MediaService extends RPCService {

	/** Logger that this class should use for log output. */
	public static Logger log = Logger.getLogger(MediaService.class.getSimpleName());

	/**
	 * The audio id is appended as a number, so no quoting is needed.
	 */
	private static final String RMAUDIOBYID_SELECTION = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=";

	/** Purpose: Playlist query column index */
	private static final String[] playlistProjection = new String[] {
	  MediaStore.Audio.Playlists._ID,
	  MediaStore.Audio.Playlists.NAME,
	  MediaStore.Audio.Playlists.DATE_ADDED,
	  MediaStore.Audio.Playlists.DATE_MODIFIED,
	};

	/**
	 * Purpose: Members query column index for Media.Playlists.Members.CONTENT_URI
	 */
	private static final String[] membersProjection = new String[] {
		MediaStore.Audio.Playlists.Members.AUDIO_ID,
		MediaStore.Audio.Playlists.Members.PLAY_ORDER,
	};

	/** Purpose: Audio query column index */
	private static final String[] audiosProjection = new String[] {
	  MediaStore.Audio.Media._ID,
	  MediaStore.Audio.Media.ALBUM,
	  MediaStore.Audio.Media.ALBUM_ID,
	  MediaStore.Audio.Media.ARTIST,
	  MediaStore.Audio.Media.ARTIST_ID,
	  MediaStore.Audio.Media.BOOKMARK,
	  MediaStore.Audio.Media.COMPOSER,
	  MediaStore.Audio.Media.DURATION,
	  MediaStore.Audio.Media.IS_ALARM,
	  MediaStore.Audio.Media.IS_MUSIC,
	  MediaStore.Audio.Media.IS_NOTIFICATION,
	  MediaStore.Audio.Media.IS_PODCAST,
	  MediaStore.Audio.Media.IS_RINGTONE,
	  MediaStore.Audio.Media.TRACK,
	  MediaStore.Audio.Media.YEAR,
	  MediaStore.Audio.Media.DATA,
	  MediaStore.Audio.Media.DATE_ADDED,
	  MediaStore.Audio.Media.DATE_MODIFIED,
	  MediaStore.Audio.Media.DISPLAY_NAME,
	  MediaStore.Audio.Media.MIME_TYPE,
	  MediaStore.Audio.Media.SIZE,
	  MediaStore.Audio.Media.TITLE,
	};


	private static final String[] LMTProjection = new String[] {
		MediaStore.Audio.Playlists.DATE_MODIFIED,
	};

	private static final String[] DataProjection = new String[] {
		MediaStore.Audio.Media.DATA,
	};

	private static final String[] DataMTProjection = new String[] {
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.MIME_TYPE,
	};

	/**
	 * The Context object that this MediaService instance is associated with.
	 */
	private Context mContext;
	private FileAccess mFileAccess;

	/**
	 * Instantiates a new MediaService instance.
	 * 
	 * @param context The Context object that this MediaService instance is associated with.
	 */
	public MediaService(AbstractBackgroundService context) {
		// The background service is also the Context used for content queries and file access.
		super();
		mContext = context;
		mFileAccess = new FileAccess(context);
	}

	@Override
	public void onRegister() {
		// Nothing to do here
	}

	@Override
	public void onUnregister() {
		// Nothing to do here
	}

	private static void createPlaylists(ContentResolver resolver, Uri queryUri,
			Collection<Playlist> result)
			throws Exception {
		Cursor cursor = resolver.query(queryUri,
				playlistProjection, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Playlist element = new Playlist();
				// Indexes 0 to 3 follow the order of playlistProjection.
				element.id = cursor.getLong(0);
				element.name = cursor.getString(1);
				element.creationTime = cursor.getLong(2);
				element.lastModifiedTime = cursor.getLong(3);
				result.add(element);
			}
			cursor.close();
		}
	}

	/**
	 * Retrieves a collection of audios.
	 * 
	 * @param resolver
	 *            the content resolver object
	 * @param playlistUri
	 *            The members uri of a playlist whose audios are to be retrieved.
	 * @param result
	 *            a collection that the audios are put in
	 */
	private static void createAudios(ContentResolver resolver,
			Uri playlistUri, Collection<Audio> result) {

		HashMap<Long, Audio> id2audio = new HashMap<Long, Audio>();
		StringBuffer selection = null;
		// The member rows give audio ids and play order. The second query below fills in the media
		// details.
		Cursor cursor = resolver.query(playlistUri,
				membersProjection, null, null, null);
		
		if (cursor != null) {
			while (cursor.moveToNext()) {

				{
					long id = cursor.getLong(0);

					boolean appended = false;
					// An audio listed more than once in the playlist reuses the same Audio object
					// and keeps the play order of its first row. It is still added to the result
					// once per member row.
					Audio audio = id2audio.get(id);
					if (audio == null) {
						appended = true;
						audio = new Audio();
						audio.id = id;
						audio.playOrder = cursor.getLong(1);
						id2audio.put(id, audio);
					}

					if (selection == null) {
						selection = new StringBuffer();
						selection.append(BaseColumns._ID);
						selection.append(" IN (");
						selection.append(audio.id);
					} else {
						// Only a newly seen id is appended, so each id appears once in the IN
						// list. For members 5, 9, 5 the selection is "_id IN (5,9)".
						if (appended) {
							selection.append(',');
							selection.append(audio.id);
						}
					}

					result.add(audio);
				}
			}
			if(selection!=null)
				selection.append(')');
			cursor.close();
		}

		// With an empty playlist the selection is null and every audio row comes back. Every one
		// is skipped below because the id map is empty.
		cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				audiosProjection, selection != null ? selection.toString() : null,
				null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Rows whose id is not a playlist member are ignored.
				Audio audio = id2audio.get(cursor.getLong(0));
				if (audio == null)
					continue;
				// The column indexes 0 to 21 follow the order of audiosProjection. Reordering that
				// array requires changing these indexes.
				audio.album = cursor
						.getString(1);
				audio.albumId = cursor
						.getLong(2);
				audio.artist = cursor
						.getString(3);
				audio.artistId = cursor
						.getLong(4);
				audio.bookMark = cursor
						.getString(5);
				audio.composer = cursor
						.getString(6);
				audio.duration = cursor
						.getLong(7);
				audio.isAlarm = cursor
						.getInt(8);
				audio.isMusic = cursor
						.getInt(9);
				audio.isNotification = cursor
						.getInt(10);
				audio.isPodcast = cursor
						.getInt(11);
				audio.isRingtone = cursor
						.getInt(12);
				audio.track = cursor
						.getString(13);
				audio.year = cursor
						.getString(14);
				audio.data = cursor
						.getString(15);
				audio.createdDate = cursor
						.getLong(16);
				audio.modifiedDate = cursor
						.getLong(17);
				audio.displayName = cursor
						.getString(18);
				audio.mimeType = cursor
						.getString(19);
				audio.size = cursor
						.getLong(20);
				audio.title = cursor
						.getString(21);
			}
			cursor.close();
		}

		return;
	}


	/**
	 * Retrieves a collection of playlist
	 * 
	 * @return Return a collection of playlist
	 * @throws ServiceException
	 */
	@WebMethod
	@XmlElements(value = { @XmlElement(name = "item", type = Playlist.class) })
	@XmlRootElement(name = "Playlists", namespace = "urn:android.obtazo.com:xsd")
	public Collection<Playlist> getPlaylists() throws ServiceException {

		Vector<Playlist> ret = new Vector<Playlist>();
		ContentResolver resolver = mContext.getContentResolver();
		try {
			createPlaylists(resolver, Playlists.EXTERNAL_CONTENT_URI,
					ret);
			
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		return ret;
	}


	/**
	 * Deletes a playlist, this function will remove the playlist record in the database.
	 * 
	 * @param playlistId
	 *            The id of the playlist to be deleted
	 */
	@WebMethod(method = Method.POST)
	public void deletePlaylist(@WebParam(name = "playlistId",
	type = Type.QUERY) long playlistId) throws ServiceException {
		ContentResolver resolver = mContext.getContentResolver();
		try {
			resolver.delete(
					ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
							playlistId), null, null);
		} catch (Exception e) {
			throw new ServiceException(e);
		} 
	}

	/**
	 * Removes a collection of playlist, this function will remove the playlist records in the
	 * database.
	 * 
	 * @param playlistIds
	 *            the playlist ID collection to be removed.
	 */
	@WebMethod(method = Method.POST)
	public void deletePlaylists(
			@WebParam(name = "playlistids",
			type = Type.BODY)
			@XmlRootElement(name = "playlistids",
			namespace = "urn:android.obtazo.com:xsd")
			Collection<Long> playlistIds) {
		// Returns early because an empty collection would leave a selection of only ")". For ids 3
		// and 7 the selection is "_id IN (3,7)".
		if (playlistIds == null || playlistIds.isEmpty())
			return;

		StringBuffer selection = new StringBuffer();
		for (Long id : playlistIds) {
			if (selection.length() == 0) {
				selection.append(BaseColumns._ID);
				selection.append(" IN (");
			} else {
				selection.append(',');
			}
			selection.append(id);
		}
		selection.append(')');
		
		Uri playlistsUri = Playlists.EXTERNAL_CONTENT_URI;

		mContext.getContentResolver().delete(playlistsUri,
				selection.toString(), null);
	}

	/**
	 * Gets the audios of a playlist.
	 * 
	 * @param playlistId
	 *            The id of a playlist whose audios are to be got.
	 * @return Return a collection of audios
	 * @throws ServiceException
	 */
	@WebMethod
	@XmlElements(value = { @XmlElement(name = "item", type = Audio.class) })
	@XmlRootElement(name = "Audios", namespace = "urn:android.obtazo.com:xsd")
	public Collection<Audio> getAudios(
			@WebParam(name = "playlistId", type = Type.QUERY) long playlistId)
			throws ServiceException {
		Vector<Audio> result = new Vector<Audio>();
		ContentResolver resolver = mContext.getContentResolver();
		try {
			createAudios(resolver, Playlists.Members.getContentUri("external", playlistId), result);
		} catch (Exception e) {
			log.severe(e.toString());
			throw new ServiceException(e);
		}
		return result;
	}

	/**
	 * Adds a collection of playlist to database
	 * 
	 * @param playlists
	 *            the playlists to be added to database
	 * @return Return the playlist just added
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST)
	@XmlElements(value = { @XmlElement(name = "playlist", type = Playlist.class) })
	@XmlRootElement(name = "Playlists", namespace = "urn:android.obtazo.com:xsd")
	public Collection<Playlist> addPlaylists(
			@WebParam(name = "Playlists", type = Type.BODY) @XmlElements(
			value = { @XmlElement(name = "item", type = com.obtazo.android.neroconnect.services.mediaservice.Playlist.class) })
			@XmlRootElement(name = "Playlists",
			namespace = "urn:android.obtazo.com:xsd")
			Collection<Playlist> playlists) throws ServiceException  {
		Vector<Playlist> result = new Vector<Playlist>();
		ContentResolver resolver = mContext.getContentResolver();
		Uri playlistsUri = Playlists.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		long creationTime = System.currentTimeMillis();
		for (Playlist playlist : playlists) {
			values.clear();
			values.put(Playlists.NAME, playlist.name);
			values.put(Playlists.DATE_ADDED, creationTime);
			values.put(Playlists.DATE_MODIFIED, creationTime);
			Uri newUri = resolver.insert(playlistsUri, values);
			
			// An empty Playlist is added when the insert fails, so the result keeps one entry per
			// requested playlist, in input order.
			if (newUri == null) {
				result.add(new Playlist());
				continue;
			}

			try {
				// newUri points to the single new row, so exactly that playlist is appended.
				createPlaylists(resolver, newUri, result);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}

		return result;
	}
	

	private static Long queryLMTOfPlaylist(ContentResolver resolver,
			Uri playlistUri) {
		// Stays null when the playlist row does not exist.
		Long lmt = null;

		Cursor c = resolver.query(
				playlistUri,
				LMTProjection,
				null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				lmt = c.getLong(0);
			c.close();
		}
		return lmt;
	}

	private static String getFilePathOfAudio(ContentResolver resolver,
			long audioId) {
		// Stays null when no audio row has this id.
		String audioPath = null;
		final String selection = MediaStore.Audio.Media._ID + "=" + audioId;
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				DataProjection, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				audioPath = cursor.getString(0);
			cursor.close();
		}
		return audioPath;
	}

	/**
	 * Renames a playlist.
	 * 
	 * @param playlistId
	 *            the ID of the playlist to be updated.
	 * @param playlistName
	 *            the new name of the playlist
	 * @return Return the time of the last modification of the playlist, or null if the playlist
	 *         was not updated.
	 */
	@WebMethod
	public Long updatePlaylist(
			@WebParam(name = "playlistId",
			type = Type.QUERY) long playlistId,
			@WebParam(name = "playlistName",
			type = Type.QUERY) String playlistName)
			throws ServiceException {
		ContentResolver resolver = mContext.getContentResolver();
		Uri playlistUri = ContentUris.withAppendedId(Playlists.EXTERNAL_CONTENT_URI,
						playlistId);
		
ContentValues values = new ContentValues();
		values.put(Playlists.NAME, playlistName);
		int update = resolver.update(playlistUri, values, null, null);
		// The modification time is read only when exactly one row was renamed. Otherwise null
		// tells the caller nothing was updated.
		if (update == 1)
			return queryLMTOfPlaylist(resolver, playlistUri);
		else
			return null;
	}

	/**
	 * Removes an audio from a playlist, and optionally, removes the audio file from storage.
	 * 
	 * @param audioId
	 *            the ID of the audio to be removed.
	 * @param playlistId
	 *            the ID of the playlist that contains the audio.
	 * @param removeAudio
	 *            if true, remove the audio from both the playlist and the storage, otherwise, just
	 *            remove the audio from the playlist
	 * @return Return the time of the last modification of the playlist.
	 * @throws ServiceException
	 */
	@WebMethod
	public Long removeAudioFromPlaylist(
			@WebParam(name = "audioId",
			type = Type.QUERY) long audioId,
			@WebParam(name = "playlistId",
			type = Type.QUERY) long playlistId,
			@WebParam(name = "deleting",
			type = Type.QUERY) boolean removeAudio)
			throws ServiceException {
		Long lmt = null;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			Uri playlistUri = Playlists.Members.getContentUri("external", playlistId);
			final String selection = RMAUDIOBYID_SELECTION + audioId;
			int delete = resolver.delete(playlistUri, selection, null);
			// Only when exactly one member row was removed is the modification time read and the
			// file considered for deletion. An audio listed twice in the playlist removes two rows
			// and returns null with the file kept.
			if (delete == 1) {
				Uri neroUri = ContentUris.withAppendedId(Playlists.EXTERNAL_CONTENT_URI,
						playlistId);
				lmt = queryLMTOfPlaylist(resolver, neroUri);

				if (removeAudio) {
					// The path is still found after the member row is gone because only the
					// playlist membership was deleted, not the media row.
					String audioPath = getFilePathOfAudio(resolver, audioId);
					if (audioPath != null) {
						File audioFile = new File(audioPath);
						// A failed file deletion is only logged; the playlist change stands and
						// the time is still returned.
						if (audioFile.delete()) {

							log.info("file " + audioPath + " was deleted successfully");
						} else {
							log.info("failed to delete " + audioPath);
						}
					}
				}
			}
		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new ServiceException(e);
		}

		return lmt;
	}

	/**
	 * Removes a collection of audio from a playlist, and optionally, remove audio files from
	 * storage.
	 * 
	 * @param audioIds
	 *            audio ID collection that should be removed
	 * @param playlistId
	 *            the ID of the playlist that contains the audio
	 * @param removeAudio
	 *            if true, remove audio files from both the playlist and the storage, otherwise,
	 *            just remove audio from the playlist
	 * @return Return the time of the last modification of the playlist.
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST)
	public Long removeAudiosFromPlaylist(
			@WebParam(name = "audioIds",
			type = Type.BODY)
			@XmlElements(value = { @XmlElement(name = "item", type = Long.class) })
			Collection<Long> audioIds,
			@WebParam(name = "playlistId",
			type = Type.QUERY) long playlistId,
			@WebParam(name = "deleting",
			type = Type.QUERY) boolean removeAudio)
			throws ServiceException {
		Long lmt = null;
		try {
			if (audioIds.isEmpty())
				return lmt;
			StringBuffer selection = new StringBuffer();
			for (Long id : audioIds) {
				if (selection.length() == 0) {
					selection.append(Playlists.Members.AUDIO_ID);
					selection.append(" IN (");
				} else {
					selection.append(',');
				}
				selection.append(id);
			}
			selection.append(')');

			ContentResolver resolver = mContext.getContentResolver();
			Uri playlistUri = Playlists.Members.getContentUri("external", playlistId);
			resolver.delete(
					playlistUri,
					selection.toString(), null);

			Uri neroUri = ContentUris.withAppendedId(Playlists.EXTERNAL_CONTENT_URI,
					playlistId);
			// The time is read after the member delete, so it reflects the removal.
			lmt = queryLMTOfPlaylist(resolver, neroUri);

			if (removeAudio) {
				for (Long id : audioIds) {
					String path = getFilePathOfAudio(resolver, id);
					if (path != null)
						new File(path).delete();

				}
			}

		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new ServiceException(e);
		}
		return lmt;
	}

	/**
	 * Adds audio to a playlist
	 * 
	 * @param audioId
	 *            The ID of an audio to be added to the playlist
	 * @param playOrder
	 *            the play order of the audio, a negative value means 0
	 * @param playlistId
	 *            the ID of a playlist
	 * @return Return the time of the last modification of the playlist.
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST)
	@XmlRootElement(name = "playlistLMT",
	namespace = "urn:android.obtazo.com:xsd")
	public Long addAudioToPlaylist(
			@WebParam(name = "audioId",
			type = Type.QUERY) long audioId,
			@WebParam(name = "playOrder",
			type = Type.QUERY) long playOrder,
			@WebParam(name = "playlistId",
			type = Type.QUERY) long playlistId)
			throws ServiceException {
		log.info("Add audio " + audioId + " to playlist " + playlistId);
		try {
			ContentResolver resolver = mContext.getContentResolver();
			Uri playlistUri = Playlists.Members.getContentUri("external", playlistId);
			ContentValues values = new ContentValues();
			values.put(Playlists.Members.AUDIO_ID, audioId);
			// A negative play order is stored as 0.
			if (playOrder >= 0) {
				values.put(Playlists.Members.PLAY_ORDER, playOrder);
			} else {
				values.put(Playlists.Members.PLAY_ORDER, 0);
			}

			resolver.insert(playlistUri, values);

			Uri neroUri = ContentUris.withAppendedId(Playlists.EXTERNAL_CONTENT_URI,
					playlistId);
			// Read after the insert, so it includes this change.
			return queryLMTOfPlaylist(resolver, neroUri);

		} catch (Exception e) {
			log.severe(e.getMessage());
			throw new ServiceException(e);
		}
	}

	/**
	 * Gets the audio file content.
	 * 
	 * @param audioId
	 *            The id of an audio file that is to be got.
	 * @param contentType
	 *            This is an OUT parameter that is used to return to caller the content type of the
	 *            audio file.
	 * @return Return the input stream with which caller can read the audio file
	 * @throws ServiceException
	 */
	@WebMethod(readOnly = false)
	public InputStream getAudioFile(
			@WebParam(name = "audioId",
			type = Type.QUERY) long audioId,
			@WebParam(name = "content-Type",
			type = WebParam.Type.HEADER,
			mode = WebParam.Mode.OUT)
			StringBuffer contentType)
			throws ServiceException {

		String audioPath = null;
		String mimeType = null;
		ContentResolver resolver = mContext.getContentResolver();

		Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
		
		Cursor cursor = resolver.query(audioUri,
				DataMTProjection, null, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				audioPath = cursor.getString(0);
				mimeType = cursor.getString(1);
			}
			cursor.close();
		}

		InputStream inputStream = null;
		// When the audio id or its path is not found, the stream is null but a content type is
		// still set.
		if (audioPath != null) {
			try {
				inputStream = mFileAccess.read(audioPath, 0L, Long.MAX_VALUE);
			} catch (Exception e) {
				log.severe(e.getMessage());
				throw new ServiceException(e);
			}
		}

		// The buffer is an OUT header value, so any previous content is cleared first.
		contentType.delete(0, contentType.length());
		if (mimeType != null && mimeType.length() != 0) {
			contentType.append(mimeType);
		} else {
			// An empty or missing MIME type falls back to a generic binary type.
			contentType.append("application/octet-stream");
		}

		return inputStream;
	}

	/**
	 * Uploads a media file to Nero Connect.
	 * 
	 * @param directory
	 *            this is used to specify a directory (relative to SD card root folder) to which the
	 *            media file is to be uploaded, when the directory does not exist, a new directory
	 *            will be created.
	 * @param filename
	 *            Filename only (without path) of the media file to be uploaded
	 * @param overwriting
	 *            Overwrite flag, when true, overwrites an existing file with same filename,
	 *            otherwise, a new file is created.
	 * @param audioIn
	 *            An InputStream object with which a media file can be read.
	 * @return Return the absolute path of the uploaded audio.
	 * @throws ServiceException
	 *             when the directory cannot be created or the file cannot be written
	 */
	@WebMethod(method = WebMethod.Method.POST)
	public String uploadMediaFile(
			@WebParam(name = "dir") String directory,
			@WebParam(name = "filename") String filename,
			@WebParam(name = "overwriting") boolean overwriting,
			@WebParam(name = "audioIn",
			type = Type.BODY,
			mode = Mode.IN) InputStream audioIn)
			throws ServiceException {
		log.info("Upload media file " + directory + " , " + filename + "; overwriting: "
				+ overwriting);

		File root = Environment.getExternalStorageDirectory();
		File folder = new File(root, directory);
		try {
			// Rejects a directory that resolves outside external storage, for example "../x". The
			// IOException from canonicalization is reported as a ServiceException, while the
			// rejection itself is an IllegalArgumentException.
			if (!isWithin(root, folder)) {
				throw new IllegalArgumentException("Directory " + directory + " cannot be created");
			}
		} catch (IOException e) {
			log.severe(e.toString());
			throw new ServiceException(e);
		}
		if (folder.isFile()) {
			throw new IllegalArgumentException("Directory " + directory + " cannot be created");
		}

		if (!folder.exists()) {
			try {
				// mkdir creates only the last path element, so the parent of the directory must
				// already exist or the upload fails here.
				if (!folder.mkdir()) {
					throw new IllegalArgumentException("Directory " + directory
							+ " cannot be created");
				}
			} catch (Exception e) {
				log.severe(e.toString());
				throw new ServiceException(e);
			}
		}

		// The name is split at the last dot, so "song.mp3" becomes "song" and ".mp3". A name
		// without a dot keeps an empty postfix.
		int p = filename.lastIndexOf('.');
		String postfix = "";
		String basicName = filename;
		if (p != -1) {
			postfix = filename.substring(p);
			basicName = filename.substring(0, p);
		}

		// Without overwriting, the first free name is taken. Candidates are the name itself, then
		// "song0.mp3", "song1.mp3" and so on.
		int i = 0;
		File audioFile = new File(folder, filename);
		while (!overwriting && audioFile.exists()) {
			audioFile = new File(folder, basicName + i + postfix);
			i++;
		}

		try {
			// The file is checked separately because a filename containing separators or ".."
			// could still leave the folder after the directory check passed.
			if (!isWithin(folder, audioFile)) {
				throw new IllegalArgumentException("File " + filename + " cannot be created");
			}
		} catch (IOException e) {
			log.severe(e.toString());
			throw new ServiceException(e);
		}

		OutputStream fileOutputStream = null;
		byte[] writeBuffer = new byte[1024];
		int readLen = 0;

		log.info("Write to media file " + audioFile);
		
		// write the uploaded stream to the local filesystem
		try {
			// When overwriting is true, an existing file of that name is truncated and rewritten.
			fileOutputStream = new FileOutputStream(audioFile);
			// Copies until read returns -1. A zero-length read writes nothing and the loop
			// continues.
			while ((readLen = audioIn.read(writeBuffer)) >= 0) {
				if (readLen > 0)
					fileOutputStream.write(writeBuffer, 0, readLen);
			}
		} catch (Exception e) {
			log.severe(e.toString());
			throw new ServiceException(e);
		} finally {
			// The stream is closed on every path. A failure while closing is swallowed so it
			// cannot hide the original exception or the returned path.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
					fileOutputStream = null;
				} catch (IOException e) {
					fileOutputStream = null;
				}
			}
		}

		return audioFile.getAbsolutePath();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The prefix gets a trailing
	 * separator so a sibling such as "/sdcard2" is not taken to be inside "/sdcard". The base
	 * directory itself also counts as within.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Receives scanner callbacks and lets the calling thread block until the connection is made
	 * and all results have arrived. Shared state is guarded by the listener's own monitor.
	 */
	static class ScanCompletedListener implements MediaScannerConnectionClient {

		private boolean mConnected = false;
		private HashMap<String, Uri> mF2IdMap = new HashMap<String, Uri>();
		private int mTotalSize;
		private int mCompleted = 0;

		public ScanCompletedListener() {
		}

		/**
		 * Must be set before scanning starts, because completion is judged against this count.
		 */
		public void setSize(int n) {
			mTotalSize = n;
		}

		@Override
		public void onMediaScannerConnected() {
			synchronized (this) {
				mConnected = true;
				this.notify();
			}
		}

		public void waitForConnected() {
			synchronized (this) {
				// The flag is checked under the lock, so a connection callback that arrives before
				// this call is not missed.
				while (!mConnected) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			synchronized (this) {
				// Results are keyed by the path the scanner reports. The caller looks them up by
				// the filename it sent.
				mF2IdMap.put(path, uri);
				mCompleted++;
				// Wakes the waiting caller once one result per requested file has arrived.
				if (mCompleted == mTotalSize) {
					this.notify();
				}
			}
		}

		public HashMap<String, Uri> getIdMap() {
			synchronized (this) {
				// Blocks only if results are still outstanding. An interrupt ends the wait, and
				// whatever has arrived is returned.
				if (mCompleted < mTotalSize) {
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
				return mF2IdMap;
			}

		}

	}

	@XmlRootElement(name = "FilenameInfo",
	namespace = "urn:android.obtazo.com:xsd")
	public static class FilenameInfo {
		@XmlElement(required = true)
		public String filename;

		public FilenameInfo() {

		}

		public FilenameInfo(String f) {
			filename = f;
		}
	}

	/**
	 * A helper class to represent a media file that is scanned by Android media scanner.
	 */
	@XmlRootElement(name = "MSMediaFileInfo",
	namespace = "urn:android.obtazo.com:xsd")
	public static class MediaFileInfo {
		@XmlElement(required = false)
		public Long id;
		@XmlElement(required = false)
		public String mimeType;

		public MediaFileInfo(Long id, String mimeType) {
			this.id = id;
			this.mimeType = mimeType;
		}
	}

	private static final String[] MimeTypeProjection = new String[] {
		MediaStore.Audio.Media.MIME_TYPE,
	};

	/**
	 * Reported as the id of any file the scanner returned no Uri for.
	 */
	private static Long invalidId = -1L;

	
/**
	 * This method will ask Android media scanner to scan media files.
	 * 
	 * @param filenames
	 *            the files to be scanned
	 * @return Return the media id and mime type of each file, the id is -1 when the file was not
	 *         found by the scanner
	 */
	@WebMethod(method = Method.POST)
	@XmlRootElement(name = "mediaFileInfos",
	namespace = "urn:android.obtazo.com:xsd")
	@XmlElements(value = { @XmlElement(name = "mediaFileInfo",
	type = MediaFileInfo.class) })
	public Collection<MediaFileInfo> scanMediaFiles(
			@WebParam(name = "files",
			type = Type.BODY)
			@XmlRootElement(name = "mediafilenames",
			namespace = "urn:android.obtazo.com:xsd")
			@XmlElements(value = { @XmlElement(name = "mediafilename",
			type = FilenameInfo.class) })
			Collection<FilenameInfo> filenames)
			throws ServiceException {

		Vector<MediaFileInfo> mediaFileInfos = new Vector<MediaFileInfo>();
		// A null or empty request returns an empty collection without connecting to the scanner.
		if (filenames == null || filenames.size() == 0) {
			return mediaFileInfos;
		}

		ScanCompletedListener scl = new ScanCompletedListener();
		// The count is set before connecting so no completion callback can be compared against
		// zero.
		scl.setSize(filenames.size());

		MediaScannerConnection msc = new MediaScannerConnection(mContext, scl);
		msc.connect();
		// scanFile is only valid once the connection is established, so this call blocks until
		// onMediaScannerConnected or an interrupt.
		scl.waitForConnected();
		if (!msc.isConnected()) {
			msc.disconnect();
			throw new ServiceException(new IllegalStateException("Media scanner is not connected"));
		}
		for (FilenameInfo fileInfo : filenames) {
			msc.scanFile(fileInfo.filename, null);
		}

		// Waits for the scan results before disconnecting, so no callback is lost.
		HashMap<String, Uri> filename2Ids = scl.getIdMap();
		msc.disconnect();

		ContentResolver resolver = mContext.getContentResolver();
		// Results follow the order of the request, with one entry per filename.
		for (FilenameInfo fileInfo : filenames) {
			Uri uri = filename2Ids.get(fileInfo.filename);
			// The id is the last path segment of the Uri the scanner returned.
			Long id = uri == null ? invalidId : ContentUris.parseId(uri);

			String mimeType = null;
			if (uri != null) {
				Cursor cursor = resolver
						.query(uri,
								MimeTypeProjection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						mimeType = cursor.getString(0);
					}
					cursor.close();
				}
				cursor = null;
			}

			mediaFileInfos.add(new MediaFileInfo(id, mimeType));
		}
		return mediaFileInfos;
	}
}
