/*
 * Connection-point lifecycle callbacks: started, then terminated with a reason code. REASON_NORMAL
 * is zero, and each failure reason is a distinct negative value from -1 to -7.
 */
package com.obtazo.android.neroconnect.neroconnect;

public interface INeroConnPointListener {

    static final int REASON_NORMAL = 0;
    static final int REASON_REGISTER_NOTIFY_FAILURE = -5;
    static final int REASON_CONNECT_ERROR = -1;
    static final int REASON_INTERNAL_ERROR = -2;
    static final int REASON_DEV_REGISTRATION_FAILURE = -3;
    static final int REASON_SELECTION_ERROR = -4;
    static final int REASON_RECEIVE_NOTIFY_FAILURE = -6;
    static final int REASON_USER_REGISTRATION_FAILURE = -7;

    void started();

    void terminated(int reason);
}
