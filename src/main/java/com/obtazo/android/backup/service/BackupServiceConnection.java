/*
 * Manages the binding to a backup and restore service class and exposes its IBackupRestoreService
 * interface. bindAndStartService binds first and only starts the service if binding succeeded. The
 * ServiceConnection callback then converts the binder with Stub.asInterface and tells the
 * listener. On disconnection the listener is told and the binding is released, so a later
 * bindAndStartService binds afresh. The listener must be given through bindAndStartService before
 * any connection callback runs.
 */
package com.obtazo.android.backup.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class BackupServiceConnection {

    /**
     * The hash code suffix tells apart the log lines of several connections.
     */
    public final String LOG_TAG;
    {
        LOG_TAG = BackupServiceConnection.class.getSimpleName() + '#' + hashCode();
    }

    private IBackupRestoreService mService;
    private final Context mContext;
    private boolean mIsBound;
    private Class<?> mServiceClass;
    private OnBindServiceListener mOnBindListener;

    public <T extends AbstractBackupRestoreService> BackupServiceConnection(Context context, Class<T> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    /**
     * Binds the service and, if binding succeeded, starts it.
     * 
     * @param context {@link Context} used to start service
     * @param listener notified about connection changes
     */
    public void bindAndStartService(Context context, OnBindServiceListener listener) {
        synchronized (BackupServiceConnection.this) {
            mOnBindListener = listener;
            Log.v(LOG_TAG, "Bind and start service. [bound:" + mIsBound + "/service:" + (mService != null) + "]");
            if(bindService(mServiceClass)) {
                ComponentName componentName = new ComponentName(context, mServiceClass);
                context.startService(new Intent().setComponent(componentName));
            }
        }
    }

    /**
     * When already bound, no new onServiceConnected callback will arrive, so the listener is
     * notified directly. A failed bind is still unbound before false is returned, and in that case
     * no start is issued.
     */
    private boolean bindService(Class<?> serviceClass) {
        synchronized (BackupServiceConnection.this) {
            Log.v(LOG_TAG, "Bind service. [bound:" + mIsBound + "/service:" + (mService != null) + "]");
            if (!mIsBound) {
                Intent intent = new Intent(mContext, mServiceClass);
                mIsBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                Log.v(LOG_TAG, "Bind service: [bound:" + mIsBound + "]");
                if (!mIsBound) {
                    mContext.unbindService(mConnection);
                }
            } else {
                mOnBindListener.onServiceConnected();
            }
            return mIsBound;
        }
    }

    /**
     * Clears the interface before unbinding so getService returns null afterwards; does nothing
     * when not bound.
     */
    public void unbindService() throws RemoteException {
        synchronized (BackupServiceConnection.this) {
            Log.v(LOG_TAG, "Unbind service. [bound:" + mIsBound + "/service:" + (mService != null) + "]");
            if (mIsBound) {
                mService = null;
                mContext.unbindService(mConnection);
                mIsBound = false;
                Log.v(LOG_TAG, "Unbind service: [bound:" + mIsBound + "]");
            }
        }
    }

    public void boundService(IBinder binder) throws RemoteException {
        synchronized (BackupServiceConnection.this) {
            mService = IBackupRestoreService.Stub.asInterface(binder);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.v(LOG_TAG, "Service connected. [bound:" + mIsBound + "/service:" + (mService != null) + "]");
            try {
                // The interface is stored before the listener runs, so getService already returns
                // it inside onServiceConnected.
                boundService(binder);
                mOnBindListener.onServiceConnected();

                // A connection arriving while not marked bound is only logged; it is still kept.
                if(!mIsBound) {
                    Log.w(LOG_TAG, "Service should be bound at this stage: [bound:" + mIsBound + "]");
                }
                Log.v(LOG_TAG, "Service connected: [bound:" + mIsBound + "]");
            } catch (RemoteException e) {
                mService = null;
                Log.e(LOG_TAG, "Error while updating connection status.", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v(LOG_TAG, "Service disconnected. [bound:" + mIsBound + "/service:" + (mService != null) + "]");

            // Acts only when both bound and connected; unbinding resets the bound flag so the next
            // bindAndStartService binds again rather than reusing a dead binding.
            if (mIsBound && mService != null) {
                try {
                    // Notify the listener and release the binding
                    mOnBindListener.onServiceDisconnected();
                    unbindService();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Error while updating connection status.", e);
                }
            }
        }
    };

    public Class<?> getServiceClass() {
        synchronized (BackupServiceConnection.this) {
            return mServiceClass;
        }
    }

    public IBackupRestoreService getService() {
        synchronized (BackupServiceConnection.this) {
            return mService;
        }
    }

    public boolean isBound() {
        synchronized (BackupServiceConnection.this) {
            Log.v(LOG_TAG, "isBound [bound:" + mIsBound + "]");
            return mIsBound;
        }
    }

    public Context getContext() {
        synchronized (BackupServiceConnection.this) {
            return mContext;
        }
    }

    public static interface OnBindServiceListener {
        void onServiceConnected();

        void onServiceDisconnected();

    }

}
