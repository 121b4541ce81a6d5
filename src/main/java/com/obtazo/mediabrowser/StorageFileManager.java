/*
 * Lists files on shared storage and adds up their sizes by querying the MediaStore files and media
 * tables through the application's ContentResolver. The getters that return LiveData run their
 * query on an RxJava io thread. They then post the resulting File list into one reused
 * MutableLiveData per category on the main thread. The methods that return Observable<Long> follow
 * the same threading for byte totals, but the caller must subscribe to start them. The Sync
 * methods and the static count and size methods query on the calling thread. Download, folder and
 * large-file lookups build SQL selections on the DATA path and SIZE columns, and shared helpers
 * turn the rows into existing File objects or byte totals.
 */
package com.obtazo.mediabrowser;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.utils.DeviceStorageUtil;
import com.obtazo.common.utils.FileUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class StorageFileManager {

  /**
   * Shared instance, created on the first getInstance call under the class lock.
   */
  private static StorageFileManager sInstance;

  public static StorageFileManager getInstance() {
    // The unlocked check skips locking once the instance exists. The second check inside the lock
    // stops two threads that both saw null from each building an instance.
    if (sInstance == null) {
      synchronized (StorageFileManager.class) {
        if (sInstance == null) {
          sInstance = new StorageFileManager();
        }
      }
    }
    return sInstance;
  }

  /**
   * One holder per category, created on the first call to its getter and kept afterwards. Every
   * later call to that getter overwrites the same object, so observers of an earlier returned
   * LiveData also receive the newer list.
   */
  private MutableLiveData<ArrayList<File>> downloadFiles = null;
  private MutableLiveData<ArrayList<File>> largeFiles = null;
  private MutableLiveData<ArrayList<File>> imageFiles = null;
  private MutableLiveData<ArrayList<File>> videoFiles = null;
  private MutableLiveData<ArrayList<File>> audioFiles = null;
  private MutableLiveData<ArrayList<File>> folderFiles = null;

  /**
   * Each call starts a new query and returns the shared holder at once; its value changes only
   * when the background result arrives.
   */
  public LiveData<ArrayList<File>> getLargeFiles(final long requestedFileSize) {
    if (largeFiles == null) {
      largeFiles = new MutableLiveData();
    }

    Observable.create(new ObservableOnSubscribe<ArrayList<File>>() {
      @Override
      public void subscribe(ObservableEmitter<ArrayList<File>> emitter) throws Exception {
        ArrayList<File> larges = new ArrayList<>();
        Cursor cursor = null;
        // For example, requestedFileSize 104857600 gives the selection "_size>=104857600", which
        // keeps rows of at least 100 MiB. The query sorts them largest first.
        String selection = MediaStore.Files.FileColumns.SIZE + ">=" + requestedFileSize;

        try {
          cursor = BaseApplication.getInstance().getApplicationContext().getContentResolver().query(
              MediaStore.Files.getContentUri("external"),
              new String[]{MediaStore.Files.FileColumns.DATA},
              selection,
              null,
              MediaStore.Files.FileColumns.SIZE + " DESC");
          // moveToNext is checked before the do-while so an empty cursor adds nothing and the loop
          // never reads row -1.
          if (cursor != null && cursor.moveToNext()){
            do{
              String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
              File file = new File(path);
              // MediaStore rows can point at directories, deleted paths or hidden files. Only
              // regular, present, non-hidden files are kept, so the list can be shorter than the
              // row count.
              if(file.isFile() && file.exists() && !file.isHidden()){
                larges.add(file);
              }

            }while (cursor.moveToNext());
          }
        } catch (Exception e) {
          // emit whatever was collected before the failure
        } finally {
          // Emitting from finally means the observer always gets a list: the full result, a
          // partial one after an exception, or an empty one.
          emitter.onNext(larges);
          emitter.onComplete();
          // The cursor is closed after emitting, so the observer's work is queued on the main
          // thread and does not depend on the cursor.
          if(cursor != null){
            cursor.close();
          }
        }
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        new Consumer<ArrayList<File>>() {
          @Override
          public void accept(ArrayList<File> files) throws Exception {
            // Runs on the main thread because of observeOn, which setValue requires.
            largeFiles.setValue(files);
          }
        });
    return largeFiles;
  }


  /**
   * Sums the SIZE column of every matching row without touching the disk. Unlike getLargeFiles,
   * rows for directories, hidden files or deleted paths are included. The query runs again on each
   * subscription.
   */
  public Observable<Long> getLargeFilesSize(final long requestedFileSize) {
    return Observable.create(new ObservableOnSubscribe<Long>() {
      @Override
      public void subscribe(ObservableEmitter<Long> emitter) throws Exception {

        String selection = MediaStore.Files.FileColumns.SIZE + ">=" + requestedFileSize;

        Cursor cursor = BaseApplication.getInstance().getApplicationContext().getContentResolver().query(MediaStore.Files.getContentUri("external"),
            new String[]{MediaStore.Files.FileColumns.SIZE}, selection, null, null);

        long totalSize = 0;
        if (cursor != null && cursor.moveToNext()) {
          do {
            totalSize += cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
          } while (cursor.moveToNext());
        }
        if (cursor != null) {
          cursor.close();
        }

        emitter.onNext(totalSize);
        emitter.onComplete();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
  }


  public LiveData<ArrayList<File>> getDownloadFiles() {
    if (downloadFiles == null) {
      downloadFiles = new MutableLiveData();
    }

    Observable.create(new ObservableOnSubscribe<ArrayList<File>>() {
      @Override
      public void subscribe(ObservableEmitter<ArrayList<File>> emitter) throws Exception {
        ArrayList<File> downloadFileList = getDownloadFilesSync();
        // getDownloadFilesSync returns null when the query itself fails. In that case nothing is
        // emitted and the holder keeps its previous value.
        if (downloadFileList != null) {
          emitter.onNext(downloadFileList);
        }

        emitter.onComplete();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        new Consumer<ArrayList<File>>() {
          @Override
          public void accept(ArrayList<File> files) throws Exception {
            downloadFiles.setValue(files);
          }
        });
    return downloadFiles;
  }

  public LiveData<ArrayList<File>> getImageFiles() {
    if (imageFiles == null) {
      imageFiles = new MutableLiveData();
    }

    Observable.create(new ObservableOnSubscribe<ArrayList<File>>() {
      @Override
      public void subscribe(ObservableEmitter<ArrayList<File>> emitter) throws Exception {
        Log.d("******", "getImageFilesSync start");
        ArrayList<File> imageFileList = getImageFilesSync();
        // mediaFiles always returns a list, so this check always passes. An empty list still
        // replaces the holder's value.
        if (imageFileList != null) {
          emitter.onNext(imageFileList);
        }
        Log.d("******", "getImageFilesSync end");

        emitter.onComplete();
        Log.d("******", "getImageFilesSync onComplete end");
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        new Consumer<ArrayList<File>>() {
          @Override
          public void accept(ArrayList<File> files) throws Exception {
            Log.d("******", "getImageFilesSync setValue start");
            imageFiles.setValue(files);
            Log.d("******", "getImageFilesSync setValue end");
          }
        });
    return imageFiles;
  }

  /**
   * Same flow as getImageFiles, over the video table.
   */
  public LiveData<ArrayList<File>> getVideoFiles() {
    if (videoFiles == null) {
      videoFiles = new MutableLiveData();
    }

    Observable.create(new ObservableOnSubscribe<ArrayList<File>>() {
      @Override
      public void subscribe(ObservableEmitter<ArrayList<File>> emitter) throws Exception {
        ArrayList<File> videoFileList = getVideoFilesSync();
        if (videoFileList != null) {
          emitter.onNext(videoFileList);
        }

        emitter.onComplete();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        new Consumer<ArrayList<File>>() {
          @Override
          public void accept(ArrayList<File> files) throws Exception {
            videoFiles.setValue(files);
          }
        });
    return videoFiles;
  }

  /**
   * Same flow as getImageFiles, over the audio table.
   */
  public LiveData<ArrayList<File>> getAudioFiles() {
    if (audioFiles == null) {
      audioFiles = new MutableLiveData();
    }

    Observable.create(new ObservableOnSubscribe<ArrayList<File>>() {
      @Override
      public void subscribe(ObservableEmitter<ArrayList<File>> emitter) throws Exception {
        ArrayList<File> audioFileList = getAudioFilesSync();
        if (audioFileList != null) {
          emitter.onNext(audioFileList);
        }

        emitter.onComplete();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        new Consumer<ArrayList<File>>() {
          @Override
          public void accept(ArrayList<File> files) throws Exception {
            audioFiles.setValue(files);
          }
        });
    return audioFiles;
  }

  /**
   * Merges the files under every given folder into one list, in the order of the array. An empty
   * array yields an empty list.
   */
  public LiveData<ArrayList<File>> getFolderFiles(final String[] folders) {
    if (folderFiles == null) {
      folderFiles = new MutableLiveData();
    }

    Observable.create(new ObservableOnSubscribe<ArrayList<File>>() {
      @Override
      public void subscribe(ObservableEmitter<ArrayList<File>> emitter) throws Exception {
        ArrayList<File> folderFileList = new ArrayList<>();
        for (String folder : folders) {
          // The trailing slash keeps the prefix match to that directory. "/sdcard/DCIM" becomes
          // "/sdcard/DCIM/", which matches "/sdcard/DCIM/a.jpg" but not "/sdcard/DCIMold/b.jpg".
          if (!folder.endsWith("/")) {
            folder += "/";
          }
          ArrayList<File> files = getFolderFilesSync(folder);
          // No duplicates are removed, so nested or repeated folders put the same file in the list
          // more than once.
          if (files != null && files.size() > 0) {
            folderFileList.addAll(files);
          }
        }

        // Emitted even when empty, so the holder is cleared rather than left with an older result.
        emitter.onNext(folderFileList);
        emitter.onComplete();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        new Consumer<ArrayList<File>>() {
          @Override
          public void accept(ArrayList<File> files) throws Exception {
            folderFiles.setValue(files);
          }
        });
    return folderFiles;
  }

  /**
   * Searches the primary external storage root, plus the card root when FileUtil reports a card.
   */
  private ArrayList<File> getDownloadFilesSync() {
    File externalSdCard = FileUtil.getSDCardFile(
        BaseApplication.getInstance().getApplicationContext());
    if (externalSdCard != null) {
      return downloadFiles(Environment.getExternalStorageDirectory().getAbsolutePath(),
          externalSdCard.getAbsolutePath());
    }
    return downloadFiles(Environment.getExternalStorageDirectory().getAbsolutePath());
  }

  /**
   * Each of these three Sync methods lists one media table, newest first. They run on the calling
   * thread.
   */
  public ArrayList<File> getImageFilesSync() {
    return mediaFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  }

  public ArrayList<File> getVideoFilesSync() {
    return mediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
  }

  public ArrayList<File> getAudioFilesSync() {
    return mediaFiles(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
  }

  /**
   * Card detection here goes through DeviceStorageUtil, while the file list uses
   * FileUtil.getSDCardFile. The size and the list are therefore computed from separately chosen
   * roots.
   */
  public Observable<Long> getDownloadSize() {
    return Observable.create(new ObservableOnSubscribe<Long>() {
      @Override
      public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
        long downloadSize = 0;
        if (DeviceStorageUtil.hasSDCard()) {
          downloadSize = downloadFileSize(
              Environment.getExternalStorageDirectory().getAbsolutePath(),
              DeviceStorageUtil.getSDCardRoot());
        } else {
          downloadSize = downloadFileSize(
              Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        emitter.onNext(downloadSize);
        emitter.onComplete();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Escapes single quotes so a path can be placed inside a quoted SQL literal.
   */
  private static String escapeSql(String value) {
    // Doubling a quote keeps it literal inside '...': "Bob's" becomes "Bob''s". A null input stays
    // null.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Escapes LIKE wildcards with a backslash, for use with ESCAPE '\'.
   */
  private static String escapeLike(String value) {
    // Backslashes are doubled first so the backslashes added for % and _ are not escaped again.
    // "a_1%" becomes "a\_1\%", and getFolderFilesSync then passes that through escapeSql.
    return value == null ? null
        : value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

  /**
   * get files list from a folder
   */
  public ArrayList<File> getFolderFilesSync(final String folderName) {
    // For "/sdcard/my_dir/" the clause is _data LIKE '/sdcard/my\_dir/%' ESCAPE '\' AND _data NOT
    // LIKE '%/.tmp/%'. This takes everything below the folder at any depth, except paths that pass
    // through a .tmp directory.
    String selectionClause =
        MediaStore.Files.FileColumns.DATA + " LIKE '" + escapeSql(escapeLike(folderName)) + "%"
            + "' ESCAPE '\\' AND "
            + MediaStore.Files.FileColumns.DATA + " NOT LIKE '" + "%/.tmp/%" + "'";
    return queryDatabaseForFile(selectionClause);
  }

  /**
   * support the downloads path of multiple external storage.
   */
  private ArrayList<File> downloadFiles(String externalStorageDir) {
    // Only quotes are escaped in the root. '%Download%/%' matches any path under the root that
    // contains "Download" somewhere before a later slash. For example,
    // "/storage/emulated/0/Download/a.pdf" matches, and so does
    // "/storage/emulated/0/MyDownloads/x/y.zip".
    externalStorageDir = escapeSql(externalStorageDir);
    String selectionClause = MediaStore.Files.FileColumns.DATA + " LIKE '" + externalStorageDir
        + "/%Download%/%" + "' OR "
        + MediaStore.Files.FileColumns.DATA + " LIKE '" + externalStorageDir + "/%download%/%"
        + "'";
    return queryDatabaseForFile(selectionClause);
  }

  /**
   * Applies the same two spellings to both roots, joined into four OR'd LIKE clauses.
   */
  private ArrayList<File> downloadFiles(String externalStorageDir, String sdCardStorageDir) {
    externalStorageDir = escapeSql(externalStorageDir);
    sdCardStorageDir = escapeSql(sdCardStorageDir);
    String selectionClause = MediaStore.Files.FileColumns.DATA + " LIKE '" + externalStorageDir
        + "/%Download%/%" + "' OR "
        + MediaStore.Files.FileColumns.DATA + " LIKE '" + externalStorageDir + "/%download%/%"
        + "'OR "
        + MediaStore.Files.FileColumns.DATA + " LIKE '" + sdCardStorageDir + "/%Download%/%"
        + "' OR "
        + MediaStore.Files.FileColumns.DATA + " LIKE '" + sdCardStorageDir + "/%download%/%"
        + "'";
    return queryDatabaseForFile(selectionClause);
  }

  /**
   * Uses the same clauses as the one-root downloadFiles, so the total covers the same rows that
   * the list would contain.
   */
  private long downloadFileSize(String externalStorageDir) {
    externalStorageDir = escapeSql(externalStorageDir);
    String selectionClause = MediaStore.Files.FileColumns.DATA + " LIKE '" + externalStorageDir
        + "/%Download%/%" + "' OR "
        + MediaStore.Files.FileColumns.DATA + " LIKE '" + externalStorageDir + "/%download%/%"
        + "'";
    return queryDatabaseForFileSize(selectionClause);
  }

  private long downloadFileSize(String externalStorageDir, String sdCardStorageDir) {
    externalStorageDir = escapeSql(externalStorageDir);
    sdCardStorageDir = escapeSql(sdCardStorageDir);
    String selectionClause = MediaStore.Files.FileColumns.DATA + " LIKE '" + externalStorageDir
        + "/%Download%/%" + "' OR "
        + MediaStore.Files.FileColumns.DATA + " LIKE '" + externalStorageDir + "/%download%/%"
        + "'OR "
        + MediaStore.Files.FileColumns.DATA + " LIKE '" + sdCardStorageDir + "/%Download%/%"
        + "' OR "
        + MediaStore.Files.FileColumns.DATA + " LIKE '" + sdCardStorageDir + "/%download%/%"
        + "'";
    return queryDatabaseForFileSize(selectionClause);
  }

  /**
   * Reads only the DATA path column. It never returns null; an exception from the query itself is
   * not caught here.
   */
  private ArrayList<File> mediaFiles(Uri mediaUri) {
    ArrayList<File> mediaFileArray = new ArrayList<>();

    String[] retCols = new String[]{MediaStore.MediaColumns.DATA};
    String order = android.provider.MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
    String filter = null;
    // A null selection returns every row of the table, ordered most recently modified first.
    Cursor c = BaseApplication.getInstance().getContentResolver().query(mediaUri, retCols, filter, null, order);

    try {
      if (c != null && c.moveToNext()) {
        do {
          int pathIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);

          File file = new File(c.getString(pathIndex));
          // Unlike getLargeFiles, directories are not excluded here; only missing and hidden paths
          // are dropped.
          if (file.exists() && !file.isHidden()) {
            mediaFileArray.add(file);
          }
        } while (c.moveToNext());
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return mediaFileArray;
  }

  /**
   * These size and count methods are static and block the calling thread, unlike the
   * Observable-based methods.
   */
  public static long getAllImageSize() {
    return queryDatabaseForMediaSize(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  }

  public static long getAllVideoSize() {
    return queryDatabaseForMediaSize(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
  }

  public static long getAllMusicSize() {
    return queryDatabaseForMediaSize(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
  }


  public static long getAllImageCount() {
    return queryDatabaseForMediaCount(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  }

  public static long getAllVideoCount() {
    return queryDatabaseForMediaCount(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
  }

  public static long getAllMusicCount() {
    return queryDatabaseForMediaCount(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
  }


  /**
   * Counts every row of the table with no disk check, so entries for deleted files are still
   * counted. A query exception gives 0.
   */
  private static long queryDatabaseForMediaCount(Uri contentURI) {
    ContentResolver resolver = BaseApplication.getInstance().getApplicationContext().getContentResolver();
    Cursor c = null;

    try {
      c = resolver.query(contentURI,
          null
          , null, null, null);
    } catch (Exception e) {
      Log.d("StorageFileManager", "query database error");
      return 0;
    }
    try {
      // The finally block closes the cursor after getCount has produced the return value.
      return c.getCount();
    } finally {
      if (c != null) {
        c.close();
      }
    }

  }

  /**
   * Sums SIZE over every row of the table, without checking the files on disk. A query exception
   * gives 0.
   */
  private static long queryDatabaseForMediaSize(Uri contentURI) {
    ContentResolver resolver = BaseApplication.getInstance().getApplicationContext().getContentResolver();
    Cursor c = null;
    long totalSize = 0;
    try {
      c = resolver.query(contentURI,
          new String[]{MediaStore.Files.FileColumns.SIZE}
          , null, null, null);
    } catch (Exception e) {
      Log.d("StorageFileManager", "query database error");
      return 0;
    }
    // This lookup is not caught, so a missing SIZE column throws to the caller instead of
    // returning 0.
    try {
      int sizeIndex = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
      // A table with no rows leaves the total at 0.
      while (c.moveToNext()) {
        long size = c.getLong(sizeIndex);
        totalSize += size;
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return totalSize;
  }

  /**
   * Returns null when the query throws and an empty list when nothing matches, so callers can tell
   * a failure from no results. All columns are fetched, but only DATA is read.
   */
  private static ArrayList<File> queryDatabaseForFile(String selectionClause) {
    ArrayList<File> files = new ArrayList<>();
    ContentResolver resolver = BaseApplication.getInstance().getApplicationContext().getContentResolver();
    Cursor c = null;
    try {
      c = resolver.query(MediaStore.Files.getContentUri("external"),
          null, selectionClause, null, null);
    } catch (Exception e) {
      Log.d("StorageFileManager", "query database error");
      return null;
    }
    // This lookup is not caught, so a missing DATA column throws to the caller.
    try {
      int pathIndex = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);//_data

      while (c.moveToNext()) {
        String path = c.getString(pathIndex);
        File file = new File(path);
        // Rows for directories and paths that no longer exist are skipped. Hidden files are kept
        // here, unlike in mediaFiles.
        if (file.isDirectory()) {
          continue;
        }
        if (!file.exists()) {
          continue;
        }
        files.add(file);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return files;
  }

  /**
   * Applies the same directory and existence filters as queryDatabaseForFile, but returns the
   * summed bytes of the rows that remain.
   */
  private static long queryDatabaseForFileSize(String selectionClause) {
    ContentResolver resolver = BaseApplication.getInstance().getApplicationContext().getContentResolver();
    Cursor c = null;
    long totalSize = 0;
    try {
      c = resolver
          .query(MediaStore.Files.getContentUri("external"), null, selectionClause, null, null);
    } catch (Exception e) {
      Log.d("StorageFileManager", "query database error");
      return 0;
    }

    try {
      int pathIndex = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);//_data
      int sizeIndex = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);

      while (c.moveToNext()) {
        String path = c.getString(pathIndex);
        File file = new File(path);
        if (file.isDirectory()) {
          continue;
        }
        if (!file.exists()) {
          continue;
        }
        // SIZE is read as text and parsed. A null value counts as 0, so a row with no recorded
        // size adds nothing; "2048" adds 2048.
        long fileSize =
            c.getString(sizeIndex) == null ? 0 : Long.parseLong(c.getString(sizeIndex));
        totalSize += fileSize;
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    // 0 is returned both after a failed query and when no file matches, so callers cannot tell the
    // two apart.
    return totalSize;
  }
}
