/*
 * Callback that receives the previous status and the new extended status when a drive's state
 * changes.
 */
package com.obtazo.android.kwiksync.common;

import com.obtazo.android.kwiksync.nativeLayer.model.CStatus;
import com.obtazo.android.kwiksync.nativeLayer.model.StatusExtension;

public interface ITaskStateChanged {
    void driveStateChanged(CStatus oldState, StatusExtension state);
}
