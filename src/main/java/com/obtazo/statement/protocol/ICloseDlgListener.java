package com.obtazo.statement.protocol;

/**
 * Told when the consent dialog's screen should close.
 */
public interface ICloseDlgListener {
    void onCloseDlg();
}
