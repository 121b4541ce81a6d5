package com.obtazo.airborne.client;

/**
 * Remote-control keys sent to the server in a CONTROL_KEY message (body: the key's index).
 */
public enum ControlKeys {
    PLAY(0), PAUSE(1), STOP(2), NEXT(3), PREVIOUS(4);

    private final int mIndex;

    ControlKeys(int index) {
        mIndex = index;
    }

    public int index() {
        return mIndex;
    }
}
