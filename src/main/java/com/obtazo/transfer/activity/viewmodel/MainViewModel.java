/*
 * Backs the main transfer screen: it discovers nearby devices over DNS or by scanning a hotspot QR
 * code, pairs with a chosen device, starts media uploads and mirrors upload and receive progress
 * into observable fields for the views. initViewModel must run first with an Activity context,
 * since later calls cast mContext to Activity, FragmentActivity or MainActivity. Picker and
 * scanner results come back through onActivityResult, which either starts an upload group or joins
 * the scanned hotspot and pairs. The cancel tokens, isTransfer and mIsReceiving are shared between
 * the user's clicks and the UploadFileManager and AlbumFileManager callbacks. onCleared undoes
 * every registration made in initViewModel.
 */
package com.obtazo.transfer.activity.viewmodel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableFloat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.common.utils.AppUtil;
import com.obtazo.common.utils.PermissionUtils;
import com.obtazo.common.utils.ToastUtil;
import com.obtazo.discover.bonjour.DNSNotifyManager;
import com.obtazo.discover.model.TargetQRCodeInfo;
import com.obtazo.discover.qrcode.HotSpotManager;
import com.obtazo.discover.qrcode.HotSpotManagerProxy;
import com.obtazo.discover.qrcode.NeroWifiManager;
import com.obtazo.discover.qrcode.NetworkConnectStatusManager;
import com.obtazo.discover.view.TransferView;
import com.obtazo.discover.view.devicesviewpager.OnCancelSendClick;
import com.obtazo.discover.view.devicesviewpager.OnSendFileClick;
import com.obtazo.fileserver.AlbumServiceManager;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.history.HistoryActivity;
import com.obtazo.mediabrowser.MediaBrowserActivity;
import com.obtazo.qrcodelib.ScanActivity;
import com.obtazo.transfer.DeviceDiscoverManager;
import com.obtazo.transfer.PairManager;
import com.obtazo.transfer.R;
import com.obtazo.transfer.WifiTransferException;
import com.obtazo.transfer.activity.MainActivity;
import com.obtazo.transfer.activity.NoDeviceHelpActivity;
import com.obtazo.transfer.activity.ReceiveActivity;
import com.obtazo.transfer.activity.SettingActivity;
import com.obtazo.transfer.httpservice.AsyncCallback;
import com.obtazo.transfer.httpservice.impl.FileTransferServiceImpl;
import com.obtazo.transfer.receive.ReceiveProgressListener;
import com.obtazo.transfer.upload.FileTransferUtil;
import com.obtazo.transfer.upload.UploadFileInfo;
import com.obtazo.transfer.upload.UploadFileManager;
import com.obtazo.transfer.upload.UploadProgressListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class MainViewModel extends ViewModel implements AlbumServiceManager.OnConnectStatusChangedListener, OnSendFileClick, OnCancelSendClick, UploadFileManager.OnReceiverChangeListener, UploadFileManager.OnSenderChangeListener, DeviceDiscoverManager.OnDeviceDiscoverListener, UploadFileManager.OnReceiveConfirmListener, UploadFileManager.OnSelfCancelReceiveListener {
    private Logger Log4j = Logger.getLogger(MainViewModel.class);
    /**
     * The request codes must differ from each other and from MainActivity's (100, 102), because
     * onActivityResult dispatches on them.
     */
    private final int MEDIA_BROWSER_REQUEST_CODE = 103;
    /**
     * Identifies the ScanActivity launch; onActivityResult reads the scanned text from
     * ScanActivity.EXTRA_RESULT when this code returns with data.
     */
    public static final int SCAN_REQUEST_CODE = 101;

    /**
     * Set by initViewModel and cleared in onCleared; it must be the hosting Activity, because
     * several methods cast it to Activity, FragmentActivity or MainActivity.
     */
    private Context mContext;

    /**
     * Turned on by onSearchClick to start the radar animation; nothing in this class turns it off.
     */
    public ObservableBoolean isRadarAnimator = new ObservableBoolean();
    public ObservableBoolean menuClick = new ObservableBoolean(true);
    public ObservableField<View.OnClickListener> mNavigationClick = new ObservableField<>();

    /**
     * Cancel tokens handed by reference to UploadFileManager for the current upload group.
     * mCancelUpload is also set by the receiver's pause and end callbacks, while mSelfCancelToken
     * is set only by the user's cancel; onActivityResult swaps in fresh false instances for each
     * new group.
     */
    private AtomicBoolean mCancelUpload = new AtomicBoolean(false);
    private AtomicBoolean mSelfCancelToken = new AtomicBoolean(false);

    public ObservableField<Device> addDeviceFound = new ObservableField<>(null);
    public ObservableField<Device> removeDeviceFound = new ObservableField<>(null);

    /**
     * Upload progress as a percentage; a value of exactly 100 schedules resetData 1500 ms later.
     */
    public ObservableFloat mPercentage = new ObservableFloat();
    public ObservableField<String> mSpeedText = new ObservableField<String>();
    /**
     * Holds the "(sent/total)" file counter, for example "(3/10)".
     */
    public ObservableField<String> mFileCountSpeedText = new ObservableField<String>();
    private TransferView.OnCancelSendClick mOnCancelSendClick;
    public ObservableField<TransferView.OnCancelSendClick> mCancelClickObservable = new ObservableField<>();

    public ObservableBoolean isTransfer = new ObservableBoolean(false);
    public ObservableBoolean isScan = new ObservableBoolean(false);
    /**
     * Kept in a field so onCleared can unregister the same instance from AlbumFileManager.
     */
    private ReceiveProgressListener mReceiveListener;
    private UploadProgressListener mUploadProgressListener;
    /**
     * Placeholder names; mMyInfo is replaced with the local device name in initViewModel, and
     * mOtherInfo with the peer's name after a successful pair.
     */
    public ObservableField<String> mOtherInfo = new ObservableField<String>("other phone");
    public ObservableField<String> mMyInfo = new ObservableField<String>("my phone");
    public ObservableField<String> mTopText = new ObservableField<String>();
    /**
     * True from a non-empty QR scan until Wi-Fi connection or pairing ends; updated with postValue
     * so the call is valid from any thread.
     */
    public MutableLiveData<Boolean> isWait = new MutableLiveData<>();

    /**
     * Does it have received files
     */
    public ObservableBoolean mOnceHasReceive = new ObservableBoolean(false);

    /**
     * Sender waiting for a decision on an incoming upload
     */
    private ObservableField<String> mReceiveUploadToDecision = new ObservableField("");
    /**
     * Set when a receive starts and cleared on completion, self-cancel or sender end;
     * onReceiveClick uses it to choose between ReceiveActivity and HistoryActivity.
     */
    private AtomicBoolean mIsReceiving = new AtomicBoolean(false);

    /**
     * Set to false when the scan button finds no camera, so the UI can react through hasCamera().
     */
    private MutableLiveData<Boolean> mHasCamera = new MutableLiveData<>(true);

    /**
     * Main-looper handler used only for the no-device help timer.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Opens the no-device help screen; onSearchClick schedules it 20 s after a search with an
     * empty list, and onDeviceFound or onCleared cancel it first.
     */
    private Runnable mCheckNoDevice = new Runnable() {
        @Override
        public void run() {
            ActivityCompat.startActivityForResult((Activity) mContext, new Intent(mContext, NoDeviceHelpActivity.class),
                    NoDeviceHelpActivity.HELP_SCAN_QRCODE_REQUEST_CODE, null);
        }
    };

    /**
     * Wires this object into the discovery, album service and upload managers and resets the
     * progress UI; must be called once before any click handler.
     */
    public void initViewModel(Context context) {
        mContext = context;
        mMyInfo.set(AppUtil.getLocalDeviceName(context));
        // Must come before the registrations below: it builds onApChangeListener, which is
        // registered further down, and registers mReceiveListener.
        setOnListener();
        DeviceDiscoverManager.getInstance().start();
        AlbumServiceManager.getInstance().registerOnConnectStatusChangedListener(this);
        AlbumServiceManager.getInstance().connectService();
        UploadFileManager.getInstance().init();
        UploadFileManager.getInstance().setOnReceiveConfirmListener(this);
        UploadFileManager.getInstance().registerReceiverUploadChangeListener(this);
        UploadFileManager.getInstance().registerSenderUploadChangeListener(this);
        UploadFileManager.getInstance().registerSelfCancelReceiveListener(this);
        DeviceDiscoverManager.getInstance().registerDeviceDiscoverListener(this);
        NetworkConnectStatusManager.getInstance().registerApChangeListener(onApChangeListener);
        resetData();
    }

    private void setOnListener() {
        // Scan button: the checks run in order camera present, then Wi-Fi on (Android 10 and later
        // only), then camera permission; any failing check stops before ScanActivity opens.
        mNavigationClick.set(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtil.hasCamera()) {
                    mHasCamera.setValue(false);
                    return;
                }
                if (!NeroWifiManager.getInstance().isWifiOpen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ToastUtil.getInstance().showLongToast(R.string.app_enable_wifi);
                    return;
                }
                // ScanActivity opens only when PermissionUtils.requestCamera returns true;
                // otherwise the click does nothing more.
                if (PermissionUtils.requestCamera(mContext)) {
                    ((Activity) mContext).startActivityForResult(new Intent(mContext, ScanActivity.class), SCAN_REQUEST_CODE);
                }
            }
        });
        // User cancel of a send: both tokens are raised before cancelUpload so the upload sees a
        // self-cancel, and the UI returns to its idle state.
        mOnCancelSendClick = new TransferView.OnCancelSendClick() {
            @Override
            public void onCancelSendClick() {
                mCancelUpload.set(true);
                mSelfCancelToken.set(true);
                isTransfer.set(false);
                UploadFileManager.getInstance().cancelUpload();
                resetData();
            }
        };
        mCancelClickObservable.set(mOnCancelSendClick);
        // When the access point is reported closed while this app's hotspot is still RUNNING, the
        // proxy is asked to close it so the hotspot state follows the system.
        onApChangeListener = new NetworkConnectStatusManager.OnApStatusChangeCallback() {
            @Override
            public void statusChange(boolean isOpen) {
                if (!isOpen) {
                    if (HotSpotManager.getInstance().getHotSpotState() == HotSpotManager.HotSpotState.RUNNING) {
                        HotSpotManagerProxy.getInstance().userCloseHotSpot(mContext);
                    }
                }
            }
        };

        // Flags an incoming transfer: onStarted marks that a receive has happened and is in
        // progress, onCompleted clears only the in-progress flag.
        mReceiveListener = new ReceiveProgressListener() {
            @Override
            public void onStarted(String deviceId, String deviceName, String taskId) {
                mOnceHasReceive.set(true);
                mIsReceiving.set(true);
            }

            @Override
            public void onCompleted(int errorCode) {
                mIsReceiving.set(false);
            }
        };
        AlbumFileManager.getInstance().registerFileReceiveListener(mReceiveListener);
        mUploadProgressListener = new UploadProgressListener() {
            @Override
            public void onTotalProgress(UploadFileInfo file, float percentage) {
                // Progress that arrives after a cancel or error reset is dropped, so the bar does
                // not reappear.
                if (!isTransfer.get()) {
                    return;
                }

                mPercentage.set(percentage);

                // Exact match on 100: the final report keeps the full bar for 1500 ms, after which
                // resetData sets it back to 0 and restores the preparing-to-send text.
                if (percentage == 100) {
                    // reset UI delay for 1500ms
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetData();
                        }
                    }, 1500);
                }
                Log.i("------", "file name:" + file.getName() + "   percentage:" + percentage);
            }

            @Override
            public void onSpeedChange(String speed) {
                mSpeedText.set(speed);
                Log.i("------", "Speed Value:" + speed + "m/s");
            }

            @Override
            public void onError(FileTransferUtil.FileTransferResult result) {
                // A receiver pause keeps the transfer UI visible because onReceiverResume can
                // restart the same task; every other error hides it and resets progress.
                if (result.mErrorCode != FileTransferUtil.FileTransferError.ReceiverPaused) {
                    isTransfer.set(false);
                    resetData();
                }

                if (result.mErrorCode == FileTransferUtil.FileTransferError.ClientNetworkFailed || result.mErrorCode == FileTransferUtil.FileTransferError.ClientNetworkFailed) {
                    ToastUtil.getInstance().showLongToast(R.string.app_network_error);
                }
                // Each recognised error code shows its own long toast; codes not tested here show
                // none.
                if (result.mErrorCode == FileTransferUtil.FileTransferError.NotEnoughSpace) {
                    ToastUtil.getInstance().showLongToast(R.string.app_no_enough_space);
                }
                if (result.mErrorCode == FileTransferUtil.FileTransferError.NoPermission) {
                    ToastUtil.getInstance().showLongToast(R.string.app_no_permission);
                }
                if (result.mErrorCode == FileTransferUtil.FileTransferError.Refused) {
                    ToastUtil.getInstance().showLongToast(R.string.app_receiver_refused);
                }
                if (result.mErrorCode == FileTransferUtil.FileTransferError.AcceptTimeout) {
                    ToastUtil.getInstance().showLongToast(R.string.app_your_request_time_out);
                }
                if (result.mErrorCode == FileTransferUtil.FileTransferError.BusyTransfer) {
                    // The busy message names mOtherInfo, the peer last paired through
                    // onSendFileClick.
                    String text = String.format(mContext.getString(R.string.app_busy_error), mOtherInfo.get());
                    ToastUtil.getInstance().showLongToast(text);
                }
            }

            @Override
            public void onFileCountProgress(int sentNb, int total) {
                mFileCountSpeedText.set("(" + sentNb + "/" + total + ")");
            }
        };
    }

    /**
     * Starts a DNS search; Wi-Fi must be enabled, otherwise only a toast is shown.
     */
    public void onSearchClick() {

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            ToastUtil.getInstance().showLongToast(R.string.app_enable_and_in_the_same_wifi);
            return;
        }
        // With an empty device list the help timer is restarted rather than added, so repeated
        // clicks leave one pending callback firing 20 * 1000 = 20000 ms after the last click.
        if (((MainActivity) mContext).getAdapter().getItemCount() <= 0) {
            mHandler.removeCallbacks(mCheckNoDevice);
            mHandler.postDelayed(mCheckNoDevice, 20 * 1000);
        }
        DeviceDiscoverManager.getInstance().searchWithDNS();
        isRadarAnimator.set(true);
    }

    /**
     * Clears the new-receive flag, then opens the live receive screen if a receive is in progress,
     * otherwise the history.
     */
    public void onReceiveClick() {
        mOnceHasReceive.set(false);
        if (mIsReceiving.get()) {
            Intent intent = new Intent(mContext, ReceiveActivity.class);
            ((Activity) mContext).startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, HistoryActivity.class);
            mContext.startActivity(intent);
        }
    }

    public void onSettingClick() {
        Intent intent = new Intent(mContext, SettingActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Send flow: ask for storage permissions, then pair with the device and, on success, open the
     * media picker whose result starts the upload in onActivityResult.
     */
    @Override
    public void onSendFileClick(final Device device) {
        if (device == null) {
            return;
        }
        RxPermissions rxPermissions = new RxPermissions((FragmentActivity) mContext);
        rxPermissions.request(PermissionUtils.storagePermissions()).subscribe(granted -> {
            if (!granted) {
                // On Android 13 and later, a denied request with all three media read permissions
                // already granted returns silently without pairing; otherwise a toast explains the
                // missing permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (mContext.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                            mContext.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                            mContext.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Toast.makeText(mContext, R.string.app_write_storage_permission, Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(mContext, R.string.app_write_storage_permission, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                PairManager.getInstance().setCurrentDevice(device);
                // A connect failure removes the device from the list and names it in a toast;
                // other pairing errors are ignored.
                PairManager.getInstance().pair(new AsyncCallback<Device>() {
                    @Override
                    public void onFailure(WifiTransferException e) {
                        if (e.getErrorCode() == WifiTransferException.ErrorConnectFailed) {
                            removeDeviceFound.set(device);
                            String retStr = String.format(mContext.getString(R.string.app_device_network_error), device.getName());
                            ToastUtil.getInstance().showLongToast(retStr);
                        }
                    }

                    @Override
                    public void onResponse(Device value) {
                        mOtherInfo.set(device.getName());
                        // Registers the device returned by pairing, not the tapped one, while the
                        // displayed name comes from the tapped device.
                        AlbumDeviceManager.getInstance().addDevice(value);
                        Intent intent = new Intent(mContext, MediaBrowserActivity.class);
                        ((Activity) mContext).startActivityForResult(intent, MEDIA_BROWSER_REQUEST_CODE);
                    }
                });
            }
        });
    }

    /**
     * Static helper that puts the given listener on the toolbar's navigation button.
     */
    public static void onNavigationClick(Toolbar toolbar, View.OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);

    }

    /**
     * Shows the red arrow when isReceive is true and the plain arrow otherwise.
     */
    public static void onReceiveListener(ImageView imageView, boolean isReceive) {
        if (isReceive) {
            imageView.setImageDrawable(imageView.getContext().getDrawable(R.drawable.common_ic_arrow_red));
        } else {
            imageView.setImageDrawable(imageView.getContext().getDrawable(R.drawable.common_ic_arrow));
        }
    }

    @Override
    public void onConnectStatusChanged(boolean isConnected) {
        // Once the album service is connected, the DNS notify service is started.
        if (isConnected) {
            DNSNotifyManager.getInstance().connectService();
        }
    }

    @Override
    public void onDeviceFound(final Device device) {
        // Any found device cancels the pending help screen; the observable updates are posted to
        // the UI thread.
        mHandler.removeCallbacks(mCheckNoDevice);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isScan.set(true);
                addDeviceFound.set(device);
            }
        });
    }

    @Override
    public void onDeviceLost(Device device) {
        // Unlike onDeviceFound, this updates the field on the caller's thread.
        removeDeviceFound.set(device);
    }

    /**
     * Handles the two launches from this class; a null data intent, as on a cancelled picker or
     * scanner, does nothing.
     */
    public void onActivityResult(final int requestCode, final Intent data) {
        if (requestCode == MEDIA_BROWSER_REQUEST_CODE && data != null) {
            isTransfer.set(true);
            ArrayList mediaFiles = (ArrayList) data.getSerializableExtra(MediaBrowserActivity.MEDIA_BROWSER_SELECT_FILES_EXTRA);
            // Fresh tokens so a cancel or receiver pause from an earlier group cannot stop this
            // one; the cancel click and receiver callbacks now act on these instances.
            mCancelUpload = new AtomicBoolean(false);
            mSelfCancelToken = new AtomicBoolean(false);
            mUploadProgressListener.init();
            UploadFileManager.getInstance().uploadFileGroup(mediaFiles, mCancelUpload, mSelfCancelToken, mUploadProgressListener);
        }

        // An empty scan result asks the user to scan again; otherwise the wait indicator is shown
        // and the text is parsed.
        if (requestCode == SCAN_REQUEST_CODE && data != null) {
            Bundle bundle = data.getExtras();
            String qrText = bundle.getString(ScanActivity.EXTRA_RESULT);
            // the QR code carries the hotspot password, so its content is not logged
            Log4j.debug("Scanned QR code");
            if (TextUtils.isEmpty(qrText)) {
                ToastUtil.getInstance().showShortToast(R.string.discover_toast_scan_qr_code_again);
                return;
            }
            isWait.postValue(true);
            TargetQRCodeInfo targetQRCodeInfo = TargetQRCodeInfo.fromString(qrText, mContext);
            // A null or invalid parse result is rejected inside connectTargetDeviceHotspot.
            connectTargetDeviceHotspot(targetQRCodeInfo);
        }
    }

    /**
     * Joins the Wi-Fi named in the QR code and, on success, pairs with its host; every failure
     * clears the wait indicator.
     */
    private void connectTargetDeviceHotspot(TargetQRCodeInfo targetInfo) {
        if (targetInfo == null || !targetInfo.isHostValidate()) {
            Log4j.info("targetInfo != null && targetInfo.isHostValidate()");
            isWait.postValue(false);
            ToastUtil.getInstance().showLongToast(R.string.discover_toast_scan_invalid_qr_code);
            return;
        }
        // Below Android 10 the wait flag is posted again before connecting; isWait is already true
        // from onActivityResult either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log4j.info("Build.VERSION.SDK_INT < Build.VERSION_CODES.Q");
            isWait.postValue(true);
        }
        Log4j.info("connectWifi");
        NeroWifiManager.getInstance().connectWifi((Activity) mContext, targetInfo.getSSID(), targetInfo.getPassword(), new NeroWifiManager.OnWifiConnectCallback() {
            @Override
            public void succeed() {
                Log4j.info("connectTargetDeviceHotspot, succeed");
                pairQRCodeDevice(targetInfo);
            }

            @Override
            public void failed() {
                Log4j.info("failed, postValue(false)");
                isWait.postValue(false);
            }
        });
    }


    /**
     * Returns the send UI to idle: not transferring, 0 %, preparing-to-send text and empty
     * counters; called at init, on cancel, on errors, after completion and on receiver end.
     */
    private void resetData() {
        isTransfer.set(false);
        mPercentage.set(0);
        mSpeedText.set(BaseApplication.getInstance().getResources().getString(R.string.app_preparing_to_send));
        mTopText.set("");
        mFileCountSpeedText.set("");
    }

    /**
     * Pairs with the scanned host on an IO thread and delivers results on the main thread; a
     * returned device is marked as coming from a QR code and added to the list, and both terminal
     * paths clear the wait indicator.
     */
    private void pairQRCodeDevice(TargetQRCodeInfo targetInfo) {
        new FileTransferServiceImpl(targetInfo.getHost()).pairDeviceAsync(AlbumDeviceManager.getInstance().getDeviceSelf())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Device>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Device value) {
                        if (value != null) {
                            value.setFromQRCode(true);
                            addDeviceFound.set(value);
                            Log4j.info("pairQRCodeDevice, onNext");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only WifiTransferException shows a toast; other errors are just logged
                        // before the wait indicator is cleared.
                        if (e instanceof WifiTransferException) {
                            WifiTransferException wifiTransferException = (WifiTransferException) e;
                            if (wifiTransferException.getErrorCode() == WifiTransferException.ErrorConnectFailed) {
                                ToastUtil.getInstance().showLongToast(R.string.app_network_error);
                            } else {
                                // Unknown pairing errors show the error code and message in the
                                // formatted text.
                                ToastUtil.getInstance().showLongToast(String.format(mContext.getString(R.string.app_unknown_error), wifiTransferException.getErrorCode(), e.getMessage()));
                            }
                        }
                        Log4j.info("pairQRCodeDevice, onError");
                        isWait.postValue(false);
                    }

                    @Override
                    public void onComplete() {
                        Log4j.info("pairQRCodeDevice, onComplete");
                        // Completion tells the user sending is now possible.
                        ToastUtil.getInstance().showLongToast(R.string.app_now_can_send_file);
                        isWait.postValue(false);
                    }
                });
    }


    public MutableLiveData<Boolean> getIsWait() {
        return isWait;
    }

    private NetworkConnectStatusManager.OnApStatusChangeCallback onApChangeListener;

    /**
     * Reverses initViewModel's registrations, stops discovery and services, and drops the Activity
     * and handler references; no other method should be called afterwards.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        mHandler.removeCallbacks(mCheckNoDevice);
        DeviceDiscoverManager.getInstance().unregisterDeviceDiscoverListener(this);
        DeviceDiscoverManager.getInstance().stop();
        UploadFileManager.getInstance().setOnReceiveConfirmListener(null);
        UploadFileManager.getInstance().unregisterSelfCancelReceiveListener(this);
        UploadFileManager.getInstance().unregisterReceiverUploadChangeListener(this);
        UploadFileManager.getInstance().unregisterSenderUploadChangeListener(this);
        AlbumFileManager.getInstance().unregisterFileReceiveListener(mReceiveListener);
        AlbumServiceManager.getInstance().unregisterOnConnectStatusChangedListener(this);
        AlbumServiceManager.getInstance().disconnectService();
        DeviceDiscoverManager.getInstance().disconnectServiceWithDNS();
        NetworkConnectStatusManager.getInstance().unRegisterApChangeListener(onApChangeListener);
        mContext = null;
        mHandler = null;
    }

    /**
     * Exposes the name of the device whose incoming upload awaits the user's decision, set by
     * onUploadConfirm.
     */
    public ObservableField<String> getReceiveUpload() {
        return mReceiveUploadToDecision;
    }

    public MutableLiveData<Boolean> hasCamera() {
        return mHasCamera;
    }

    @Override
    public void onUploadConfirm(String deviceName) {
        // While this side is sending, an incoming upload is answered Busy at once. Otherwise its
        // deviceName is exposed through getReceiveUpload so the UI can let the user decide.
        if (!isTransfer.get()) {
            mReceiveUploadToDecision.set(deviceName);
        } else {
            UploadFileManager.getInstance().accept(AlbumFileManager.AcceptType.Busy);
        }
    }

    @Override
    public void onSelfCancelReceive() {
        mIsReceiving.set(false);
    }

    @Override
    public void onSenderPause(boolean isPause, String taskId, String fileId) {

    }

    @Override
    public void onSenderResume(boolean isResume, String taskId, String fileId) {

    }

    @Override
    public void onSenderEnd(boolean isEnd, String taskId, String fileId) {
        // The sender finished, so the receive is no longer in progress.
        mIsReceiving.set(false);
    }

    @Override
    public void onReceiverPause(boolean isPause, String taskId, String fileId) {
        mCancelUpload.set(true);
    }

    @Override
    public void onReceiverResume(boolean isResume, String taskId, String fileId) {
        // Lowers the same token and resumes the task by id with the existing progress listener, so
        // progress continues in the same UI.
        mCancelUpload.set(false);
        UploadFileManager.getInstance().resumeUpload(taskId, mCancelUpload, mUploadProgressListener);
    }

    @Override
    public void onReceiverEnd(boolean isEnd, String taskId, String fileId) {
        // Receiver ended the task: sending stops and the progress UI resets.
        mCancelUpload.set(true);
        resetData();
    }

    @Override
    public void onCancelSendClick(Device device) {

    }

}
