/*
 * Shows the progress of an incoming file transfer on a receive screen. A receive listener
 * registered with AlbumFileManager writes percentage, speed, file count and sender name into
 * observable fields, and records each sender's device uuid with its task id. A cancel handler
 * stored in an observable field either finishes the activity or asks UploadFileManager to cancel
 * the recorded task. A completed receive or a sender-end event posts true to a LiveData.
 * initViewModel must run before any callback can arrive, since it stores the context and registers
 * both listeners; onCleared unregisters them.
 */
package com.obtazo.transfer.activity.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.databinding.ObservableField;
import androidx.databinding.ObservableFloat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.common.utils.AppUtil;
import com.obtazo.common.utils.ToastUtil;
import com.obtazo.discover.view.TransferView;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.transfer.R;
import com.obtazo.transfer.httpservice.ResponseInfo;
import com.obtazo.transfer.receive.ReceiveProgressListener;
import com.obtazo.transfer.upload.UploadFileManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReceiveViewModel extends ViewModel implements UploadFileManager.OnSenderChangeListener {
    public ObservableFloat mPercentage = new ObservableFloat(0);
    public ObservableField<String> mSpeedText = new ObservableField<>("");
    public ObservableField<String> mFileCountProgressText = new ObservableField<>("");
    public ObservableField<String> mOtherInfo = new ObservableField<>("");
    public ObservableField<String> mMyInfo = new ObservableField<>("");
    public ObservableField<String> mTopText = new ObservableField<>("");
    public ObservableField<TransferView.OnCancelSendClick> mCancelClickObservable = new ObservableField<>();

    private ReceiveProgressListener mListener;
    private Context mContext;
    /**
     * Flips to true on the first progress callback and is never reset here. The cancel handler
     * reads it to tell whether a transfer is under way.
     */
    private AtomicBoolean mIsReceiving = new AtomicBoolean(false);
    /**
     * Maps each sender's device uuid to the task id from its first progress callback.
     */
    private HashMap<String, String> mTasks = new HashMap<>();
    private MutableLiveData<Boolean> mReceiveEnd = new MutableLiveData<>();

    /**
     * The context is later cast to Activity by the cancel handler, so an Activity context is
     * expected. setValue must be called on the main thread.
     */
    public void initViewModel(Context context) {
        mContext = context;
        mMyInfo.set(AppUtil.getLocalDeviceName(context));
        // Starts at false so observers get a defined value before any transfer ends.
        mReceiveEnd.setValue(false);
        initReceive();
        initCancelClick();
        UploadFileManager.getInstance().registerSenderUploadChangeListener(this);
    }

    private void initReceive() {
        mListener = new ReceiveProgressListener() {
            @Override
            public void onStarted(String deviceId, String deviceName, String taskId) {
            }

            @Override
            public void onCompleted(int error) {
                resetData();
            }

            @Override
            public void onOneFileReceived(AlbumFileManager.UploadFileInfo mediaItem) {
            }

            @Override
            public void onTotalProgress(AlbumFileManager.UploadFileInfo curFileInfo, String deviceName, String deviceUuid, int percentage) {
                Log.i("------", "file name:" + curFileInfo.name + "   percentage:" + percentage);
                // Only the first task id per device is kept; later ids for the same uuid are
                // ignored.
                if (!mTasks.containsKey(deviceUuid)) {
                    mTasks.put(deviceUuid, curFileInfo.task_id);
                }
                mIsReceiving.compareAndSet(false, true);
                mPercentage.set(percentage);
                // Only the first sender's name is captured; later progress from other devices
                // leaves it as it is.
                if (mOtherInfo.get().equals(""))
                    mOtherInfo.set(deviceName);
                mTopText.set(String.format(mContext.getString(R.string.app_receiving_files_from), deviceName));
            }

            @Override
            public void onSpeedChange(String speed) {
                mSpeedText.set(speed);
            }

            @Override
            public void onFileCountProgress(int cur_index, int total) {
                // For example, cur_index 3 and total 10 give "(3/10)".
                mFileCountProgressText.set("(" + cur_index + "/" + total + ")");
            }
        };
        AlbumFileManager.getInstance().registerFileReceiveListener(mListener);
    }

    private void initCancelClick() {
        TransferView.OnCancelSendClick onCancelSendClick = new TransferView.OnCancelSendClick() {

            @Override
            public void onCancelSendClick() {
                // With no recorded task or no progress yet, cancelling just closes the screen.
                if (mTasks.isEmpty() || !mIsReceiving.get()) {
                    if (mContext != null)
                        ((Activity) mContext).finish();
                    return;
                }

                // Only the first device with a host and a non-empty task id gets a cancel request,
                // and the method returns right after sending it. Other senders and mTasks are left
                // as they are. The activity closes only when the sender answers. On failure it
                // stays open and a toast names the sender.
                for (String deviceUuid : mTasks.keySet()) {
                    Device device = AlbumDeviceManager.getInstance().getDevice(deviceUuid);
                    if (device != null && !TextUtils.isEmpty(device.getHost()) && !TextUtils.isEmpty(mTasks.get(deviceUuid))) {
                        UploadFileManager.getInstance().cancelReceive(mTasks.get(deviceUuid), device, new Callback<ResponseInfo<Object>>() {
                            @Override
                            public void onResponse(Call<ResponseInfo<Object>> call, Response<ResponseInfo<Object>> response) {
                                if (mContext != null)
                                    ((Activity) mContext).finish();
                            }

                            @Override
                            public void onFailure(Call<ResponseInfo<Object>> call, Throwable t) {
                                ToastUtil.getInstance().showLongToast(String.format(BaseApplication.getInstance().getString(R.string.app_not_response), mOtherInfo.get()));
                            }
                        });
                        return;
                    }
                }
                // Reached only when no recorded device qualified. Clearing the map makes the next
                // cancel click finish the activity.
                mTasks.clear();
            }
        };
        mCancelClickObservable.set(onCancelSendClick);
    }

    public void resetData() {
        // postValue lets this run off the main thread; observers receive the value on the main
        // thread.
        mReceiveEnd.postValue(true);
    }


    public LiveData<Boolean> getReceiveEnd() {
        return mReceiveEnd;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Both managers are singletons, so the listeners are removed to stop callbacks into a
        // cleared model. The context is nulled so late cancel responses skip finish().
        AlbumFileManager.getInstance().unregisterFileReceiveListener(mListener);
        UploadFileManager.getInstance().unregisterSenderUploadChangeListener(this);

        mTasks.clear();
        mContext = null;
    }

    @Override
    public void onSenderPause(boolean pause, String taskId, String fileId) {

    }

    @Override
    public void onSenderResume(boolean resume, String taskId, String fileId) {

    }

    @Override
    public void onSenderEnd(boolean end, String taskId, String fileId) {
        // A sender ending is handled the same way as a completed receive.
        resetData();
    }
}
