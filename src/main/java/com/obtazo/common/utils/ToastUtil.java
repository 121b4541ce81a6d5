/*
 * Shows toasts by posting messages to a Handler rather than calling Toast directly, so show
 * methods may be called from any thread while toasts are built on the thread that ran init. Each
 * show method packs its text, string resource or layout id, duration and gravity into a Bundle and
 * tags the Message with a type code. The callback reads that code and builds a plain or
 * custom-view toast. init must run before any show method, since those use the handler it creates.
 */
package com.obtazo.common.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public class ToastUtil {
    private static final String KEY_CONTENT = "key_content";
    private static final String KEY_DURATION = "key_duration";
    private static final String KEY_LAYOUT = "key_layout";
    private static final String KEY_GRAVITY = "key_gravity";

    /**
     * Type codes are read back in handleMessage; any code other than the first two is treated as a
     * custom layout.
     */
    private static int WHAT_TYPE_STRING = 1;
    private static int WHAT_TYPE_RES = 2;
    private static int WHAT_TYPE_CUSTOM = 3;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ToastUtil sInstance;

    /**
     * Held for the lifetime of the singleton and used for every toast; a later init call replaces
     * it along with the handler.
     */
    private Context mContext;

    private Handler mHandler;

    public static ToastUtil getInstance() {
        if (sInstance == null) {
            synchronized (ToastUtil.class) {
                if (sInstance == null) {
                    sInstance = new ToastUtil();
                }
            }
        }

        return sInstance;
    }

    public void init(Context context) {
        this.mContext = context;
        // A Handler built without an explicit Looper binds to the Looper of the thread running
        // init, normally the main thread; on a thread without a Looper the constructor throws.
        this.mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                Bundle data = msg.getData();
                int duration = data.getInt(KEY_DURATION);
                if (msg.what == WHAT_TYPE_STRING) {
                    String content = data.getString(KEY_CONTENT);
                    Toast.makeText(mContext, content, duration).show();
                } else if (msg.what == WHAT_TYPE_RES) {
                    int resId = data.getInt(KEY_CONTENT);
                    String content = mContext.getString(resId);
                    Toast.makeText(mContext, content, duration).show();
                } else {
                    // Custom toasts inflate the layout with no parent and show it at the given
                    // gravity with zero x and y offsets.
                    int resId = data.getInt(KEY_LAYOUT);
                    int gravity = data.getInt(KEY_GRAVITY);
                    LayoutInflater lf = LayoutInflater.from(mContext);
                    View view = lf.inflate(resId, null);
                    Toast toast = new Toast(mContext);
                    toast.setView(view);
                    toast.setGravity(gravity, 0, 0);
                    toast.setDuration(duration);
                    toast.show();
                }
                // Returning true marks the message as handled, so the Handler does not process it
                // further.
                return true;
            }
        });
    }

    public void showShortToast(String str) {
        // obtainMessage takes a pooled Message already targeted at mHandler; the text travels
        // under KEY_CONTENT and the duration under KEY_DURATION.
        Message msg = mHandler.obtainMessage(WHAT_TYPE_STRING);
        Bundle data = new Bundle();
        data.putString(KEY_CONTENT, str);
        data.putInt(KEY_DURATION, Toast.LENGTH_SHORT);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void showLongToast(String str) {
        Message msg = mHandler.obtainMessage(WHAT_TYPE_STRING);
        Bundle data = new Bundle();
        data.putString(KEY_CONTENT, str);
        data.putInt(KEY_DURATION, Toast.LENGTH_LONG);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void showShortToast(int resId) {
        // The resource id is turned into text only when the message is handled, through mContext
        // on the handler's thread.
        Message msg = mHandler.obtainMessage(WHAT_TYPE_RES);
        Bundle data = new Bundle();
        data.putInt(KEY_CONTENT, resId);
        data.putInt(KEY_DURATION, Toast.LENGTH_SHORT);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void showLongToast(int resId) {
        Message msg = mHandler.obtainMessage(WHAT_TYPE_RES);
        Bundle data = new Bundle();
        data.putInt(KEY_CONTENT, resId);
        data.putInt(KEY_DURATION, Toast.LENGTH_LONG);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void showCustomShortToast(int resId, int gravity) {

        // The layout id goes under KEY_LAYOUT rather than KEY_CONTENT, and gravity is passed to
        // Toast.setGravity unchanged.
        Message msg = mHandler.obtainMessage(WHAT_TYPE_CUSTOM);
        Bundle data = new Bundle();
        data.putInt(KEY_LAYOUT, resId);
        data.putInt(KEY_GRAVITY, gravity);
        data.putInt(KEY_DURATION, Toast.LENGTH_SHORT);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void showCustomLongToast(int resId, int gravity) {
        Message msg = mHandler.obtainMessage(WHAT_TYPE_CUSTOM);
        Bundle data = new Bundle();
        data.putInt(KEY_LAYOUT, resId);
        data.putInt(KEY_GRAVITY, gravity);
        data.putInt(KEY_DURATION, Toast.LENGTH_LONG);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
}
