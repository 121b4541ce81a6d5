/*
 * Reads title, artist, album and genre for an audio file by its path. One method reads them from
 * the file's own tags through MediaMetadataRetriever. The other reads them from the media store's
 * audio table, where the genre comes from a second query on the genres table by audio id. Both
 * return a MetaDataInfo even when they fail, holding only the fields filled before the failure.
 */
package com.obtazo.android.kwiksync.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.entity.MetaDataInfo;

public class MetaDataHelper {

	public static MetaDataInfo getMetaDataInfo(String path) {
		MetaDataInfo result = new MetaDataInfo();
		MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
		try {
			// Any exception from setting the source or from extraction is printed and swallowed;
			// fields already set stay in the result.
			metadataRetriever.setDataSource(path);
			result.setTitle(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			result.setArtist(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			result.setAlbum(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			result.setGenre(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Release runs in finally so the retriever is freed on both paths; an exception
				// from release is also swallowed, so the result is still returned.
				metadataRetriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public static MetaDataInfo getMetaDataInfoFromDB(String path){
		Context context = WifiSyncApplication.getInstance().getApplicationContext();
		MetaDataInfo metaInfo = new MetaDataInfo();
		Cursor cursor = null;
		try{
			// Matches the row whose DATA column equals the path exactly; if several rows match,
			// only the first in default sort order is read.
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		
			if(cursor!=null&&cursor.getCount()>0){
				cursor.moveToFirst();
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
				String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				long album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				// The audio id read just above keys a separate query on the genres URI for this
				// song.
				String genre = getGenres(context,id);
				cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
				
				metaInfo.setTitle(title);
				metaInfo.setArtist(artist);
				metaInfo.setAlbum(album);
				metaInfo.setAlbumId(album_id);
				metaInfo.setGenre(genre);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The cursor is closed in finally whether the query and the reads succeed or throw.
			if(cursor!=null){
				cursor.close();
			}
		}
	
		return metaInfo;
	}
	
	
	/** 
	 * Returns the first genre name of the given audio id, or null if none.
	 */  
	public static String getGenres(Context context, int songid) {  
	  // Only the first genre row is read, and the cursor is closed before either return.
	  Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId(  
	  "external", songid);  
	  Cursor cursor = context.getContentResolver().query(uri,  
	  new String[] { MediaStore.Audio.GenresColumns.NAME }, null, null, null);  
	  if (cursor != null && cursor.moveToFirst()) {  
	  String genres = cursor.getString(cursor  
	  .getColumnIndex(MediaStore.Audio.GenresColumns.NAME));  
	  cursor.close();  
	  return genres;  
	  }  
	  if (cursor != null) {  
	  cursor.close();  
	  }  
	  return null;  
	 } 
	
}
