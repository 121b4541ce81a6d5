/*
 * Sends a group of files to the paired device and keeps the still-unsent part of each upload so it
 * can be resumed. uploadFileGroup runs initialisation and then the upload on an IO thread, and
 * reports each result to the listener on the main thread. While a task is running, or is paused by
 * the receiver, mTasks maps its task id to the files still to send. A successful upload or a local
 * cancel sends an end notice and removes the entry; a cancel from the peer replaces the entry with
 * the unsent files for resumeUpload(taskId, ...). init() must run first so AlbumFileManager
 * forwards its callbacks, and its upload confirmation, to this singleton.
 */
package com.obtazo.transfer.upload;

import com.obtazo.analytics.AnalyticsKeys;
import com.obtazo.analytics.GAManager;
import com.obtazo.common.entity.Device;
import com.obtazo.common.entity.DeviceType;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.transfer.PairManager;
import com.obtazo.transfer.entity.TransferStatusInfo;
import com.obtazo.transfer.httpservice.ResponseInfo;
import com.obtazo.transfer.httpservice.impl.FileTransferServiceImpl;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadFileManager implements AlbumFileManager.OnUploadConfirmListener{
    /**
     * Fed by mOnReceiverUploadChangeListener, and only for task ids still present in mTasks.
     */
    public interface OnReceiverChangeListener {
        void onReceiverPause(boolean isSuccess, String taskId, String fileId);
        void onReceiverResume(boolean isSuccess, String taskId, String fileId);
        void onReceiverEnd(boolean isSuccess, String taskId, String fileId);
    }

    /**
     * Fed by mOnSenderUploadChangeListener for every callback, with no task check.
     */
    public interface OnSenderChangeListener {
        void onSenderPause(boolean isSuccess, String taskId, String fileId);
        void onSenderResume(boolean isSuccess, String taskId, String fileId);
        void onSenderEnd(boolean isSuccess, String taskId, String fileId);
    }

    /**
     * Fired by cancelReceive only after the peer answers the end request.
     */
    public interface OnSelfCancelReceiveListener {
        void onSelfCancelReceive();
    }

    /**
     * Single listener, called from onUploadConfirm while it holds lock; it answers by calling
     * accept() within 20 seconds.
     */
    public interface OnReceiveConfirmListener {
        void onUploadConfirm(String deviceName);
    }

    /**
     * Output of the initialisation stage; later steps read TaskId and UploadFileInfos from it, and
     * Result decides whether the upload runs.
     */
    public static class UploadInitResult {
        public FileTransferUtil.FileTransferResult Result;
        public String TaskId;
        public ArrayList<UploadFileInfo> UploadFileInfos;

        //GA 统计 图片数、音乐数、视频数 用户发送/接收列表中
        public int ImageCount = 0;
        public int VideoCount = 0;
        public int MusicCount = 0;
        /**
         * Zeroes and recounts on each call, so repeated calls do not double the counts. The first
         * matching category wins: "image/png" adds one to ImageCount, and a type matching none of
         * the three is not counted. A null list leaves the previous counts unchanged.
         */
        public void countAnalyse() {
            if (UploadFileInfos != null) {
                ImageCount = 0;
                VideoCount = 0;
                MusicCount = 0;

                for(UploadFileInfo fileInfo : UploadFileInfos) {
                    if (fileInfo != null && fileInfo.getMimeType().contains("image")) {
                        ++ImageCount;
                    } else if (fileInfo != null && fileInfo.getMimeType().contains("video")) {
                        ++VideoCount;
                    } else if (fileInfo != null && fileInfo.getMimeType().contains("audio")) {
                        ++MusicCount;
                    }
                }
            }
        }
    }

    /**
     * volatile is required by the double-checked locking in getInstance, so no thread sees a
     * half-built instance.
     */
    private static volatile UploadFileManager sInstance;

    /**
     * Copy-on-write sets let the report methods iterate while listeners register or unregister on
     * other threads, and they drop duplicate registrations.
     */
    private CopyOnWriteArraySet<OnReceiverChangeListener> mOnReceiverUploadChangeListeners;
    private CopyOnWriteArraySet<OnSenderChangeListener> mOnSenderUploadChangeListeners;
    private CopyOnWriteArraySet<OnSelfCancelReceiveListener> mOnSelfCancelReceiveListeners;
    private OnReceiveConfirmListener mOnReceiveConfirmListener;
    /**
     * Task id → files not yet delivered. Entries are added when an upload starts, shrunk to the
     * unsent files when the peer cancels, and removed on success, on a local cancel or by
     * cancelUpload.
     */
    private ConcurrentHashMap<String, ArrayList<UploadFileInfo>> mTasks;


    /**
     * Always returns 0 and forwards to the sender listeners.
     */
    AlbumFileManager.OnUploadChangeListener mOnSenderUploadChangeListener = new AlbumFileManager.OnUploadChangeListener() {
        @Override
        public int onPause(boolean isSuccess, String taskId, String fileId) {
            reportSenderUploadPause(isSuccess, taskId, fileId);
            return 0;
        }

        @Override
        public int onResume(boolean isSuccess, String taskId, String fileId) {
            reportSenderUploadResume(isSuccess, taskId, fileId);
            return 0;
        }

        @Override
        public int onEnd(boolean isSuccess, String taskId, String fileId) {
            reportSenderUploadEnd(isSuccess, taskId, fileId);
            return 0;
        }
    };

    /**
     * Returns 1007 without notifying anyone when the task id is not in mTasks, for example after
     * completion or cancelUpload; 0 otherwise.
     */
    AlbumFileManager.OnUploadChangeListener mOnReceiverUploadChangeListener = new AlbumFileManager.OnUploadChangeListener() {
        @Override
        public int onPause(boolean isSuccess, String taskId, String fileId) {
            if (!mTasks.containsKey(taskId)) {
                return 1007;
            }
            reportReceiverUploadPause(isSuccess, taskId, fileId);
            return 0;
        }

        @Override
        public int onResume(boolean isSuccess, String taskId, String fileId) {
            if (!mTasks.containsKey(taskId)) {
                return 1007;
            }
            reportReceiverUploadResume(isSuccess, taskId, fileId);
            return 0;
        }

        @Override
        public int onEnd(boolean isSuccess, String taskId, String fileId) {
            if (!mTasks.containsKey(taskId)) {
                return 1007;
            }
            reportReceiverUploadEnd(isSuccess, taskId, fileId);
            return 0;
        }
    };

    private UploadFileManager() {
        mOnReceiverUploadChangeListeners = new CopyOnWriteArraySet<>();
        mOnSenderUploadChangeListeners = new CopyOnWriteArraySet<>();
        mOnSelfCancelReceiveListeners = new CopyOnWriteArraySet<>();
        mOnReceiveConfirmListener = null;
        mTasks = new ConcurrentHashMap<>();
    }

    /**
     * The first null check avoids locking after creation; the second stops two racing threads from
     * each building an instance.
     */
    public static UploadFileManager getInstance() {
        if(sInstance == null) {
            synchronized (UploadFileManager.class) {
                if(sInstance == null) {
                    sInstance = new UploadFileManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * cancelToken is shared with FileTransferUtil to stop the transfer. selfCancelToken tells a
     * local cancel apart from a cancel by the peer once the transfer returns Cancelled. Returns at
     * once; the outcome reaches listener.onError later on the main thread.
     */
    public void uploadFileGroup(final ArrayList<File> files,
                                final AtomicBoolean cancelToken,
                                final AtomicBoolean selfCancelToken,
                                final UploadProgressListener listener) {
        Observable.create(new ObservableOnSubscribe<UploadInitResult>() {
            @Override
            public void subscribe(ObservableEmitter<UploadInitResult> emitter) throws Exception {
                UploadInitResult initResult = new UploadInitResult();
                initResult.UploadFileInfos = new ArrayList<>();
                // initResult is handed over so the call can fill it; TaskId and UploadFileInfos
                // are read from it in the next stage.
                initResult.Result = FileTransferUtil.initUploadGroup(files, initResult, cancelToken, listener);
                emitter.onNext(initResult);
            }
        }).flatMap(new Function<UploadInitResult, ObservableSource<FileTransferUtil.FileTransferResult>>() {
            @Override
            public ObservableSource<FileTransferUtil.FileTransferResult> apply(final UploadInitResult uploadInitResult) throws Exception {
                return Observable.create(new ObservableOnSubscribe<FileTransferUtil.FileTransferResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<FileTransferUtil.FileTransferResult> emitter) throws Exception {
                        try {
                            if (uploadInitResult.Result.mErrorCode == FileTransferUtil.FileTransferError.Ok) {
                                GAManager.sendTransferStart(DeviceType.fromValue(PairManager.getInstance().getCurrentDevice().getDeviceType()).toString(),
                                    AnalyticsKeys.VALUE_ANDROID, PairManager.getInstance().getCurrentDevice().isFromQRCode());
                                // Registered before uploading, so receiver pause, resume and end
                                // callbacks for this task pass the containsKey check in
                                // mOnReceiverUploadChangeListener.
                                mTasks.put(uploadInitResult.TaskId, uploadInitResult.UploadFileInfos);
                                // Blocks this IO thread until every file is sent or the transfer
                                // stops.
                                FileTransferUtil.FileTransferResult result = FileTransferUtil.uploadFileGroup(uploadInitResult.UploadFileInfos,
                                                                                                             cancelToken,
                                                                                                             listener);
                                if (result.mErrorCode == FileTransferUtil.FileTransferError.Ok) {
                                    TransferStatusInfo notification = new TransferStatusInfo();
                                    notification.setTaskId(uploadInitResult.TaskId);
                                    notification.setReason("successfully");
                                    // The peer is told the task ended before the local entry is
                                    // dropped.
                                    endUpload(PairManager.getInstance().getHost(), notification);
                                    mTasks.remove(uploadInitResult.TaskId);
                                    // Must run before the counts are read on the next line.
                                    uploadInitResult.countAnalyse();
                                    GAManager.sendTransferEndSucceed(uploadInitResult.UploadFileInfos.size(),
                                                                     uploadInitResult.ImageCount, uploadInitResult.MusicCount, uploadInitResult.VideoCount);
                                } else if (result.mErrorCode == FileTransferUtil.FileTransferError.Cancelled) {
                                    // 如果是用户自己取消, 通知对端结束
                                    if (selfCancelToken.get()) {
                                        TransferStatusInfo notification = new TransferStatusInfo();
                                        notification.setTaskId(uploadInitResult.TaskId);
                                        notification.setReason("cancelled");
                                        endUpload(PairManager.getInstance().getHost(), notification);
                                        mTasks.remove(uploadInitResult.TaskId);
                                    } else if (mTasks.containsKey(uploadInitResult.TaskId)) { // 如果是对端取消, 更新map
                                        // The remaining files are stored and the code is changed
                                        // to ReceiverPaused, so the listener sees a pause and
                                        // resumeUpload(taskId, ...) can continue. If the entry is
                                        // already gone, for example after cancelUpload, the result
                                        // stays Cancelled.
                                        mTasks.put(uploadInitResult.TaskId, result.notSentFiles);
                                        result.mErrorCode = FileTransferUtil.FileTransferError.ReceiverPaused;
                                    }
                                    // Sent for both a local cancel and a peer cancel.
                                    GAManager.sendTransferEndFail(AnalyticsKeys.VALUE_USER_CANCEL);
                                }
                                emitter.onNext(result);
                            } else {
                                emitter.onNext(uploadInitResult.Result);
                            }
                        } catch (Exception e) {
                            // RxJava's create emitter ignores the onComplete that follows an
                            // onError.
                            emitter.onError(e);
                        }
                        emitter.onComplete();
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<FileTransferUtil.FileTransferResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(FileTransferUtil.FileTransferResult value) {
                // Every result, including Ok, arrives here; the listener must check mErrorCode.
                if (listener != null) {
                    listener.onError(value);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Any exception from either stage is recorded as a network error, and the listener
                // is not called.
                GAManager.sendTransferEndFail(AnalyticsKeys.VALUE_NETWORK_ERROR);
            }

            @Override
            public void onComplete() {

            }
        });

    }


    /**
     * Runs synchronously on the caller's thread and does nothing for an unknown task id. listener
     * must be non-null. completed is the byte total of the files still unsent. For example, with
     * 100 MB in total and 30 MB left, reset sets progress to 70 MB. Any non-Ok result, including a
     * cancel, keeps only the files that are still unsent.
     */
    public void resumeUpload(String taskId, final AtomicBoolean cancelToken, UploadProgressListener listener) {
        if (mTasks.containsKey(taskId) ) {
            ArrayList<UploadFileInfo> files = mTasks.get(taskId);
            if (files != null) {
                long completed = 0;
                for (UploadFileInfo fileInfo : files) {
                    completed += fileInfo.getSize();
                }
                listener.reset(completed);
                FileTransferUtil.FileTransferResult result = FileTransferUtil.uploadFileGroup(files,
                                                                                    cancelToken,
                                                                               listener);
                if (result.mErrorCode == FileTransferUtil.FileTransferError.Ok) {
                    TransferStatusInfo notification = new TransferStatusInfo();
                    notification.setTaskId(taskId);
                    notification.setReason("successfully");
                    endUpload(PairManager.getInstance().getHost(), notification);
                    mTasks.remove(taskId);
                } else {
                    mTasks.put(taskId, result.notSentFiles);
                }
            }
        }
    }

    /**
     * Until this runs, AlbumFileManager callbacks and upload confirmation do not reach this class.
     */
    public void init() {
        AlbumFileManager.getInstance().setOnUploadConfirmListener(this);
        AlbumFileManager.getInstance().setReceiverUploadChangeListener(mOnReceiverUploadChangeListener);
        AlbumFileManager.getInstance().setSenderUploadChangeListener(mOnSenderUploadChangeListener);
    }

    /**
     * Clears every task. Later receiver callbacks then return 1007, a running upload cancelled by
     * the peer stays Cancelled, and resumeUpload(taskId, ...) does nothing.
     */
    public void cancelUpload() {
        mTasks.clear();
    }
    /**
     * Guards the handshake between accept and onUploadConfirm on mIsAccept.
     */
    private Object lock = new Object();
    /**
     * Timeout doubles as the answer when no accept arrives in time.
     */
    private volatile AlbumFileManager.AcceptType mIsAccept = AlbumFileManager.AcceptType.Timeout;
    private Semaphore semaphore = new Semaphore(0);

    /**
     * Wakes one thread waiting in onUploadConfirm. If no thread is waiting, the value is
     * overwritten with Timeout by the next onUploadConfirm, so an answer given before the request
     * is lost.
     */
    public void accept(AlbumFileManager.AcceptType isAccept) {
        synchronized (lock) {
            mIsAccept = isAccept;
            lock.notify();
        }
    }

    @Override
    public AlbumFileManager.AcceptType onUploadConfirm(String deviceName) {
        synchronized (lock) {
            mIsAccept = AlbumFileManager.AcceptType.Timeout;
            if (mOnReceiveConfirmListener != null) {
                mOnReceiveConfirmListener.onUploadConfirm(deviceName);
            }
            // 等待 accept() 唤醒, 最长 20 秒, 超时则保持 Timeout
            try {
                lock.wait(20 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Read outside the lock; volatile makes the value written by accept visible here.
        return mIsAccept;
    }

    /**
     * null is ignored, and a listener already in the set is not added twice.
     */
    public void registerSelfCancelReceiveListener(OnSelfCancelReceiveListener listener) {
        if(listener != null) {
            mOnSelfCancelReceiveListeners.add(listener);
        }
    }

    public void unregisterSelfCancelReceiveListener(OnSelfCancelReceiveListener listener) {
        if(listener != null) {
            mOnSelfCancelReceiveListeners.remove(listener);
        }
    }

    public void registerSenderUploadChangeListener(OnSenderChangeListener listener) {
        if(listener != null) {
            mOnSenderUploadChangeListeners.add(listener);
        }
    }

    public void unregisterSenderUploadChangeListener(OnSenderChangeListener listener) {
        if(listener != null) {
            mOnSenderUploadChangeListeners.remove(listener);
        }
    }

    public void registerReceiverUploadChangeListener(OnReceiverChangeListener listener) {
        if(listener != null) {
            mOnReceiverUploadChangeListeners.add(listener);
        }
    }

    public void unregisterReceiverUploadChangeListener(OnReceiverChangeListener listener) {
        if(listener != null) {
            mOnReceiverUploadChangeListeners.remove(listener);
        }
    }

    public void setOnReceiveConfirmListener(OnReceiveConfirmListener listener) {
        mOnReceiveConfirmListener = listener;
    }

    /**
     * Iterates a snapshot of the set, so listeners may unregister from inside the callback.
     */
    private void reportReceiverUploadPause(boolean isSuccess, String taskId, String fileId) {
        for (OnReceiverChangeListener listener : mOnReceiverUploadChangeListeners) {
            listener.onReceiverPause(isSuccess, taskId, fileId);
        }
    }

    private void reportReceiverUploadResume(boolean isSuccess, String taskId, String fileId) {
        for(OnReceiverChangeListener listener : mOnReceiverUploadChangeListeners) {
            listener.onReceiverResume(isSuccess, taskId, fileId);
        }
    }

    private void reportReceiverUploadEnd(boolean isSuccess, String taskId, String fileId) {
        for(OnReceiverChangeListener listener : mOnReceiverUploadChangeListeners) {
            listener.onReceiverEnd(isSuccess, taskId, fileId);
        }
    }

    private void reportSenderUploadPause(boolean isSuccess, String taskId, String fileId) {
        for (OnSenderChangeListener listener : mOnSenderUploadChangeListeners) {
            listener.onSenderPause(isSuccess, taskId, fileId);
        }
    }

    private void reportSenderUploadResume(boolean isSuccess, String taskId, String fileId) {
        for(OnSenderChangeListener listener : mOnSenderUploadChangeListeners) {
            listener.onSenderResume(isSuccess, taskId, fileId);
        }
    }

    private void reportSenderUploadEnd(boolean isSuccess, String taskId, String fileId) {
        for(OnSenderChangeListener listener : mOnSenderUploadChangeListeners) {
            listener.onSenderEnd(isSuccess, taskId, fileId);
        }
    }

    private void reportSelfCancelReceive() {
        for(OnSelfCancelReceiveListener listener : mOnSelfCancelReceiveListeners) {
            listener.onSelfCancelReceive();
        }
    }

    
    /**
     * Asks the device at host to resume one file of the task; the response and any failure are
     * ignored.
     */
    public void resumeUpload(String host, String taskId, String fileId, final UploadProgressListener listener) {
        FileTransferServiceImpl fileTransferService = new FileTransferServiceImpl(host);
        TransferStatusInfo notification = new TransferStatusInfo();
        notification.setFileId(fileId);
        notification.setTaskId(taskId);
        fileTransferService.resumeAsync(new Callback<ResponseInfo<Object>>() {
            @Override
            public void onResponse(Call<ResponseInfo<Object>> call, Response<ResponseInfo<Object>> response) {

            }

            @Override
            public void onFailure(Call<ResponseInfo<Object>> call, Throwable t) {

            }
        }, notification);
    }
    
    /**
     * Asks the device at host to pause; the response and any failure are ignored.
     */
    public void pauseUpload(String host, TransferStatusInfo notification) {

        FileTransferServiceImpl fileTransferService = new FileTransferServiceImpl(host);
        fileTransferService.pauseAsync(new Callback<ResponseInfo<Object>>() {
            @Override
            public void onResponse(Call<ResponseInfo<Object>> call, Response<ResponseInfo<Object>> response) {

            }

            @Override
            public void onFailure(Call<ResponseInfo<Object>> call, Throwable t) {

            }
        }, notification);
    }

    /**
     * Builds a new service for host on each call.
     */
    public void endUpload(String host, TransferStatusInfo notification) {
        FileTransferServiceImpl fileTransferService = new FileTransferServiceImpl(host);
        fileTransferService.end(notification);
    }


    /**
     * Tells the sender the task ended, with reason "successfully". Self-cancel listeners fire on
     * any HTTP response, whatever its status, before receiveCallback is called. On failure only
     * receiveCallback is told.
     */
    public void cancelReceive(String taskId, Device device, Callback<ResponseInfo<Object>> receiveCallback) {
        TransferStatusInfo notification = new TransferStatusInfo();
        notification.setTaskId(taskId);
        notification.setReason("successfully");

        FileTransferServiceImpl fileTransferService = new FileTransferServiceImpl(device.getHost());
        fileTransferService.endAsync(new Callback<ResponseInfo<Object>>() {
            @Override
            public void onResponse(Call<ResponseInfo<Object>> call, Response<ResponseInfo<Object>> response) {
                UploadFileManager.getInstance().reportSelfCancelReceive();
                receiveCallback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<ResponseInfo<Object>> call, Throwable t) {
                receiveCallback.onFailure(call, t);
            }
        }, notification);
    }

}
