/*
 * Exposes the session's current state as an int.
 */
package com.obtazo.android.neroconnect.neroconnect;

public interface ISessionState {
    public int getState();
}
