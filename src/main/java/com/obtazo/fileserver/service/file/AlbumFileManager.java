/*
 * Keeps one process-wide store of the device's storage volumes and hands out the photo, video and
 * music folders on the volume chosen for saving received files. After init, refreshVolumeList
 * builds a VolumeInfo for each volume and picks the primary one as current unless a current one is
 * still mounted; setCurrentVolume can switch it later and resets the three AtomicReference root
 * folders. The same instance also holds shared upload maps, fans out receive events to registered
 * listeners, and forwards pause, resume and end calls to one receiver-side and one sender-side
 * listener. A device gate, guarded by the instance lock, decides which device may send.
 */
package com.obtazo.fileserver.service.file;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.obtazo.common.BaseApplication;
import com.obtazo.fileserver.Constants;
import com.obtazo.fileserver.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AlbumFileManager implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Begins and ends with a slash because it is appended straight after a media directory name,
     * giving paths such as "<volume>/Pictures/WiFi+Transfer/".
     */
    private static String SAVE_FOLDER = "/WiFi+Transfer/";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built instance.
     */
    private static volatile AlbumFileManager sInstance;

    private StorageManager mStorageManager;
    private Context mContext;

    /**
     * Set semantics come from VolumeInfo.equals, which compares mPath only, so two entries for the
     * same mount path cannot both be kept.
     */
    private CopyOnWriteArraySet<VolumeInfo> mVolumeInfoList = new CopyOnWriteArraySet<>();
    private VolumeInfo mPrimaryVolume;
    private VolumeInfo mCurrentVolume;

    private MediaScannerConnection mMediaScannerConnection;

    private CopyOnWriteArraySet<OnFileReceiveListener> mOnFileReceiveListeners = new CopyOnWriteArraySet<>();
    private OnUploadChangeListener mOnReceiverUploadChangeListener = null;
    private OnUploadChangeListener mOnSenderUploadChangeListener = null;
    private OnUploadConfirmListener mOnUploadConfirmListener = null;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static AlbumFileManager getInstance() {
        if (sInstance == null) {
            synchronized (AlbumFileManager.class) {
                if (sInstance == null) {
                    sInstance = new AlbumFileManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only the first call does anything, because mContext is non-null afterwards; later calls with
     * other contexts are ignored. Must run before refreshVolumeList, checkWritePermission or the
     * media scanner are used, since they all read mContext or mStorageManager.
     */
    public void init(Context context) {
        if (mContext == null) {
            mContext = context;
            mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                refreshVolumeList();
                // The connection reports back through onMediaScannerConnected, which sets
                // mIsMediaScannerConnected; until then callers should not scan through
                // getMediaScannerConnection.
                mMediaScannerConnection = new MediaScannerConnection(mContext, this);
                mMediaScannerConnection.connect();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-private and also returned by its getter, so other classes read and write this map
     * directly; ConcurrentHashMap lets request threads do so without outside locking.
     */
    ConcurrentHashMap<String, UploadInfo> mFileUploadInfoMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, UploadProgressInfo> mUploadProgressInfoMap = new ConcurrentHashMap<>();


    private AlbumFileManager() {

    }

    public ConcurrentHashMap<String, UploadInfo> getFileUploadInfoMap() {
        return mFileUploadInfoMap;
    }


    public MediaScannerConnection getMediaScannerConnection() {
        return mMediaScannerConnection;
    }

    private AtomicBoolean mIsMediaScannerConnected = new AtomicBoolean(false);
    /**
     * Returns the AtomicBoolean itself rather than its value, so a holder sees the flag flip once
     * the scanner connects.
     */
    public AtomicBoolean isMediaScannerConnected() {
        return mIsMediaScannerConnected;
    }


    /**
     * Non-static inner class, so each instance keeps a reference to the manager. mTotalSpace and
     * mAvailableSpace are snapshots taken in refreshVolumeList; the root paths stay null when the
     * app has no matching external files dir on that volume.
     */
    public class VolumeInfo {
        public String mName;
        public String mPath;
        public long mTotalSpace;
        public long mAvailableSpace;
        public boolean mIsPrimary;
        public boolean mIsRemovable;
        public String mPhotoRootPath;
        public String mVideoRootPath;
        public String mMusicRootPath;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VolumeInfo that = (VolumeInfo) o;
            // Identity is the mount path alone, which lets contains in refreshVolumeList recognise
            // the current volume in a freshly built list even though it is a different object.
            return mPath.equals(that.mPath);
        }

        @Override
        public int hashCode() {
            return mPath.hashCode();
        }

        /**
         * Asks the file system each call, unlike mAvailableSpace, which holds the value from the
         * last refresh.
         */
        public long getCurrentAvailableSpaceRealTime() {
            File file = new File(mPath);
            return file.getUsableSpace();
        }
    }

    /**
     * Any exception while reading volumes is caught and printed, so the list keeps only the
     * volumes read before the failure and may be empty; the folder matching and current-volume
     * selection below still run on that list.
     */
    private void refreshVolumeList() {
        ArrayList<VolumeInfo> volumeInfoList = new ArrayList<>();

        try {
            // From API 24 the public StorageManager.getStorageVolumes is used; the mount path
            // comes from getDirectory on API 30 and later and from the hidden getPath method
            // through reflection before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<StorageVolume> volumes = mStorageManager.getStorageVolumes();
                for (StorageVolume volume : volumes) {
                    VolumeInfo volumeInfo = new VolumeInfo();
                    volumeInfo.mName = volume.getDescription(mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        volumeInfo.mPath = volume.getDirectory().getAbsolutePath();
                    } else {
                        Method getPath = StorageVolume.class.getDeclaredMethod("getPath");
                        volumeInfo.mPath = (String) getPath.invoke(volume);
                    }
                    File file = new File(volumeInfo.mPath);
                    volumeInfo.mTotalSpace = file.getTotalSpace();
                    volumeInfo.mAvailableSpace = file.getUsableSpace();
                    volumeInfo.mIsPrimary = volume.isPrimary();
                    if (volumeInfo.mIsPrimary) {
                        // mPrimaryVolume is only ever overwritten here, so if a refresh finds no
                        // primary volume the previous value stays.
                        mPrimaryVolume = volumeInfo;
                    }

                    volumeInfo.mIsRemovable = volume.isRemovable();
                    volumeInfoList.add(volumeInfo);
                }
            } else {
                // Before API 24 the volume list is reached by reflection: first a
                // getStorageVolumes method, then getVolumeList; if both fail the RuntimeException
                // is caught by the outer catch and no volumes are added.
                Object[] volumes = null;
                try {
                    Method getVolumes = StorageManager.class.getDeclaredMethod("getStorageVolumes");
                    List<Object> storageVolumes = (List<Object>) getVolumes.invoke(mStorageManager);
                    volumes = storageVolumes.toArray();
                } catch (Exception e) {
                    try {
                        Method getVolumes = StorageManager.class.getDeclaredMethod("getVolumeList");
                        volumes = (Object[]) getVolumes.invoke(mStorageManager);
                    } catch (Exception exception) {
                        throw new RuntimeException("Cannot get volumes", exception);
                    }
                }

                Class StorageVolumeClass = Class.forName("android.os.storage.StorageVolume");
                for (Object volume : volumes) {
                    VolumeInfo volumeInfo = new VolumeInfo();
                    Method getDescription = StorageVolumeClass.getDeclaredMethod("getDescription", Context.class);
                    volumeInfo.mName = (String) getDescription.invoke(volume, mContext);
                    Method getPath = StorageVolumeClass.getDeclaredMethod("getPath");
                    volumeInfo.mPath = (String) getPath.invoke(volume);
                    File file = new File(volumeInfo.mPath);
                    volumeInfo.mTotalSpace = file.getTotalSpace();
                    volumeInfo.mAvailableSpace = file.getUsableSpace();
                    Method getIsPrimary = StorageVolumeClass.getDeclaredMethod("isPrimary");
                    volumeInfo.mIsPrimary = (boolean) getIsPrimary.invoke(volume);
                    if (volumeInfo.mIsPrimary) {
                        mPrimaryVolume = volumeInfo;
                    }
                    Method getIsRemovable = StorageVolumeClass.getDeclaredMethod("isRemovable");
                    volumeInfo.mIsRemovable = (boolean) getIsRemovable.invoke(volume);
                    volumeInfoList.add(volumeInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each array has one entry per volume the app can use, with null entries for volumes that
        // are not available, which the loops below skip.
        File[] mPhotoRootFolders = ContextCompat.getExternalFilesDirs(mContext, Environment.DIRECTORY_PICTURES);
        File[] mVideoRootFolders = ContextCompat.getExternalFilesDirs(mContext, Environment.DIRECTORY_MOVIES);
        File[] mMusicRootFolders = ContextCompat.getExternalFilesDirs(mContext, Environment.DIRECTORY_MUSIC);

        for (VolumeInfo volumeInfo : volumeInfoList) {
            for (File folder : mPhotoRootFolders) {
                // The app-specific folder only proves the volume holds a usable media directory;
                // the stored path is the shared one. For example mPath "/storage/emulated/0" with
                // a Pictures files dir under "/storage/emulated/0/Android/data/..." gives
                // "/storage/emulated/0/Pictures/WiFi+Transfer/".
                if (folder != null && folder.getAbsolutePath().startsWith(volumeInfo.mPath)) {
                    volumeInfo.mPhotoRootPath = volumeInfo.mPath + "/" + Environment.DIRECTORY_PICTURES + SAVE_FOLDER;
                    break;
                }
            }

            for (File folder : mVideoRootFolders) {
                if (folder != null && folder.getAbsolutePath().startsWith(volumeInfo.mPath)) {
                    volumeInfo.mVideoRootPath = volumeInfo.mPath + "/" + Environment.DIRECTORY_MOVIES + SAVE_FOLDER;
                    break;
                }
            }
            for (File folder : mMusicRootFolders) {
                if (folder != null && folder.getAbsolutePath().startsWith(volumeInfo.mPath)) {
                    volumeInfo.mMusicRootPath = volumeInfo.mPath + "/" + Environment.DIRECTORY_MUSIC + SAVE_FOLDER;
                    break;
                }
            }
        }

        // The list is filled completely before being swapped in, so readers of the copy-on-write
        // set see either the old or the new entries but never a half-built VolumeInfo.
        mVolumeInfoList.clear();
        mVolumeInfoList.addAll(volumeInfoList);

        // A user-chosen volume is kept if it is still mounted; the kept object is the older one,
        // with the space figures from when it was read. Otherwise the primary volume becomes
        // current, and mCurrentVolume is null if none was found.
        if (mCurrentVolume == null || !mVolumeInfoList.contains(mCurrentVolume)) {
            mCurrentVolume = mPrimaryVolume;
            // Each root folder is only set when the path exists, so a null path leaves the
            // previous folder in place here, unlike setCurrentVolume, which sets null.
            if (mCurrentVolume != null && mCurrentVolume.mPhotoRootPath != null) {
                mCurrentPhotoRootFolder.set(new File(mCurrentVolume.mPhotoRootPath));
            }
            if (mCurrentVolume != null && mCurrentVolume.mVideoRootPath != null) {
                mCurrentVideoRootFolder.set(new File(mCurrentVolume.mVideoRootPath));
            }
            if (mCurrentVolume != null && mCurrentVolume.mMusicRootPath != null) {
                mCurrentMusicRootFolder.set(new File(mCurrentVolume.mMusicRootPath));
            }
        }



    }

    /**
     * Returns true on API 33 and later and below API 23, where this permission is not checked. On
     * API 23 to 32 without WRITE_EXTERNAL_STORAGE it broadcasts a permission request to the named
     * receiver, carrying the permission name and a toast string resource id, and returns false;
     * callers must not write until a later call returns true.
     */
    public boolean checkWritePermission() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(BaseApplication.getInstance().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            Intent intent = new Intent(Constants.ACTION_REQUEST_PERMISSION);
            ComponentName componentName = new ComponentName(mContext, "com.obtazo.transfer.TransferBroadcastReceiver");
            intent.setComponent(componentName);
            intent.putExtra("key_permission", Manifest.permission.WRITE_EXTERNAL_STORAGE);
            intent.putExtra("key_permission_toast", R.string.fileserver_error_no_storage_permission);
            mContext.sendBroadcast(intent);
            return false;
        }

        return true;
    }

    public static class UploadInfo {
        public UploadFileInfo mUploadFileInfo;
        public File file;
        public File tempFile;

    }

    public static class UploadProgressInfo {
        public UploadFileInfo uploadFileInfo;
        public int currentReceiveFileCount;
        public int totalFileCount;
        /**
         * Set from each call's progress argument in reportReceiveProgress, while groupUploadedSize
         * sums those same values across calls.
         */
        public long offset;
        public long current;
        public long total;
        public long groupSize;
        public long groupUploadedSize;
        public String deviceId;
        public String deviceName;
        public String taskId;
    }

    public static class MediaFileInfo {
        String path;
        long length;
    }

    public interface OnFileReceiveListener {
        void onStarted(String deviceId, String deviceName, String taskId);

        void onReceiveProgress(UploadProgressInfo progress);

        void onCompleted(int errorCode);
    }

    /**
     * Null is ignored and the set drops duplicates, so registering the same listener twice still
     * gives one callback per event.
     */
    public void registerFileReceiveListener(OnFileReceiveListener onFileReceiveListener) {
        if (onFileReceiveListener != null) {
            mOnFileReceiveListeners.add(onFileReceiveListener);
        }
    }

    public void unregisterFileReceiveListener(OnFileReceiveListener onFileReceiveListener) {
        if (onFileReceiveListener != null) {
            mOnFileReceiveListeners.remove(onFileReceiveListener);
        }
    }

    public ConcurrentHashMap<String, UploadProgressInfo> getUploadProgressInfoMap() {
        return mUploadProgressInfoMap;
    }

    /**
     * upload the file progress info
     *
     * @param progress uploaded offset in the transmission
     * @param uploaded total uploaded size
     * @param total    file total size
     */
    public void reportReceiveProgress(UploadProgressInfo progressInfo, long progress, long uploaded, long total) {
        progressInfo.offset = progress;

        progressInfo.current = uploaded;
        progressInfo.total = total;

        progressInfo.groupUploadedSize += progress;

        for (OnFileReceiveListener onFileReceiveListener : mOnFileReceiveListeners) {
            onFileReceiveListener.onReceiveProgress(progressInfo);
        }
    }

    /**
     * report start to receive files
     */
    public void reportReceiveStart(String deviceId, String deviceName, String taskId) {
        for (OnFileReceiveListener onFileReceiveListener : mOnFileReceiveListeners) {
            onFileReceiveListener.onStarted(deviceId, deviceName, taskId);
        }
    }

    /**
     * report the uploaded result
     */
    public void reportReceiveCompleted(int errorCode) {
        for (OnFileReceiveListener onFileReceiveListener : mOnFileReceiveListeners) {
            onFileReceiveListener.onCompleted(errorCode);
        }
    }

    /**
     * Null is ignored, so this cannot clear a listener once one is set; a new non-null listener
     * replaces the old one.
     */
    public void setReceiverUploadChangeListener(OnUploadChangeListener onUploadChangeListener) {
        if (onUploadChangeListener != null) {
            this.mOnReceiverUploadChangeListener = onUploadChangeListener;
        }
    }

    public void setSenderUploadChangeListener(OnUploadChangeListener onUploadChangeListener) {
        if (onUploadChangeListener != null) {
            this.mOnSenderUploadChangeListener = onUploadChangeListener;
        }
    }

    public void setOnUploadConfirmListener(OnUploadConfirmListener onUploadConfirmListener) {
        if (onUploadConfirmListener != null) {
            this.mOnUploadConfirmListener = onUploadConfirmListener;
        }
    }

    public OnUploadConfirmListener getOnUploadConfirmListener() {
        return this.mOnUploadConfirmListener;
    }

    /**
     * Each report method returns 0 when no listener of its side is set, and otherwise passes on
     * the listener's result.
     */
    public int reportReceiverUploadPause(boolean isAccept, String batchId, String fileId) {
        return mOnReceiverUploadChangeListener == null ? 0 : mOnReceiverUploadChangeListener.onPause(isAccept, batchId, fileId);
    }

    public int reportReceiverUploadResume(boolean isAccept, String batchId, String fileId) {
        return mOnReceiverUploadChangeListener == null ? 0 : mOnReceiverUploadChangeListener.onResume(isAccept, batchId, fileId);
    }

    public int reportReceiverUploadEnd(boolean isAccept, String batchId, String fileId) {
        return mOnReceiverUploadChangeListener == null ? 0 : mOnReceiverUploadChangeListener.onEnd(isAccept, batchId, fileId);
    }

    public int reportSenderUploadPause(boolean isAccept, String batchId, String fileId) {
        return mOnSenderUploadChangeListener == null ? 0 : mOnSenderUploadChangeListener.onPause(isAccept, batchId, fileId);
    }

    public int reportSenderUploadResume(boolean isAccept, String batchId, String fileId) {
        return mOnSenderUploadChangeListener == null ? 0 : mOnSenderUploadChangeListener.onResume(isAccept, batchId, fileId);
    }

    public int reportSenderUploadEnd(boolean isAccept, String batchId, String fileId) {
        return mOnSenderUploadChangeListener == null ? 0 : mOnSenderUploadChangeListener.onEnd(isAccept, batchId, fileId);
    }

    /**
     * Called by MediaScannerConnection once connect in init succeeds.
     */
    @Override
    public void onMediaScannerConnected() {
        mIsMediaScannerConnected.set(true);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

    }

    /**
     * 上传确认结果
     */
    public enum AcceptType {
        /**
         * 接受
         */
        Accepted,

        /**
         * 拒绝
         */
        Rejected,

        /**
         * 超时
         */
        Timeout,

        /**
         * 忙
         */
        Busy
    }

    /**
     * 资源类型
     */
    public enum MediaType {
        Photo, Video, Music;

        /**
         * Maps by ordinal: 0 gives Photo, 1 Video, 2 Music; any other value, such as -1 or 5, also
         * gives Photo.
         */
        public static MediaType fromValue(int value) {
            if (value >= 0 && value < MediaType.values().length) {
                return MediaType.values()[value];
            }
            return MediaType.Photo;
        }

        /**
         * Only the MIME prefix counts: "video/mp4" gives Video, "audio/mpeg" gives Music, and
         * null, empty, "image/png" or "application/pdf" all give Photo.
         */
        public static MediaType fromMimeType(String mimeType) {
            if (!TextUtils.isEmpty(mimeType)) {
                if (mimeType.startsWith("video")) {
                    return MediaType.Video;
                } else if (mimeType.startsWith("audio")) {
                    return MediaType.Music;
                }
            }
            return MediaType.Photo;
        }
    }

    public static class UploadFilesInfo {
        public ArrayList<UploadFileInfo> files;
        public long size;
        public String task_id;
    }

    public static class UploadFileInfo {
        public String id;
        public String name;
        public long size;
        public String mime_type;
        public long last_modified;

        /**
         * Marked transient so Java serialization leaves these two fields out.
         */
        public transient String task_id;
        public transient String file;
    }

    public static class TransferStatusInfo {
        public String task_id;
        public String file_id;
        public String reason;
    }

    public interface OnUploadChangeListener {
        int onPause(boolean isAccept, String batchId, String fileId);

        int onResume(boolean isAccept, String batchId, String fileId);

        int onEnd(boolean isAccept, String batchId, String fileId);
    }

    public interface OnUploadConfirmListener {
        AlbumFileManager.AcceptType onUploadConfirm(String deviceName);
    }

    /**
     * Plain HashSet guarded by the synchronized methods below; it must not be touched outside
     * them.
     */
    HashSet<String> mReceivingDevice = new HashSet<>();

    /**
     * An empty set lets every device through; once it holds ids only those ids pass. After
     * setAllowReceiving("A", false), "A" returns true and "B" false; setAllowReceiving("A", true)
     * empties the set and lets all devices in again.
     */
    public synchronized Boolean IsAllowReceiving(String deviceId) {
        if (mReceivingDevice.size() == 0 || mReceivingDevice.contains(deviceId))
            return true;

        return false;
    }

    public synchronized void setAllowReceiving(String deviceId, Boolean isAllow) {
        if (isAllow)
            mReceivingDevice.remove(deviceId);
        else
            mReceivingDevice.add(deviceId);
    }

    public VolumeInfo getCurrentVolume() {
        return mCurrentVolume;
    }

    /**
     * Read through AtomicReference so request threads see the latest folders after
     * refreshVolumeList or setCurrentVolume changes them.
     */
    AtomicReference<File> mCurrentPhotoRootFolder = new AtomicReference<>();
    AtomicReference<File> mCurrentVideoRootFolder = new AtomicReference<>();
    AtomicReference<File> mCurrentMusicRootFolder = new AtomicReference<>();

    /**
     * Matches the exact mount path string, with no trailing-slash normalisation; on no match it
     * returns false and leaves the current volume and folders unchanged.
     */
    public boolean setCurrentVolume(String path) {
        for (VolumeInfo volume : mVolumeInfoList) {
            if (volume.mPath.equals(path)) {
                mCurrentVolume = volume;

                // Unlike refreshVolumeList, a volume without a media root clears that folder to
                // null.
                mCurrentPhotoRootFolder.set(mCurrentVolume.mPhotoRootPath == null ? null : new File(mCurrentVolume.mPhotoRootPath));
                mCurrentVideoRootFolder.set(mCurrentVolume.mVideoRootPath == null ? null : new File(mCurrentVolume.mVideoRootPath));
                mCurrentMusicRootFolder.set(mCurrentVolume.mMusicRootPath == null ? null : new File(mCurrentVolume.mMusicRootPath));

                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the ".tmp" entry in each current root folder. File.delete returns false rather than
     * throwing when the entry is missing or is a non-empty directory, and those results are
     * ignored.
     */
    public void deleteTempFiles() {
        try {
            File photoTmpFile = new File(mCurrentPhotoRootFolder.get(), ".tmp");
            File musicTmpFile = new File(mCurrentMusicRootFolder.get(), ".tmp");
            File videoTmpFile = new File(mCurrentVideoRootFolder.get(), ".tmp");

            photoTmpFile.delete();
            musicTmpFile.delete();
            videoTmpFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
