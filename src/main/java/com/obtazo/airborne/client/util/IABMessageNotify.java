package com.obtazo.airborne.client.util;

/**
 * Message events, delivered by ABMessageReceiver with the sending server's id.
 */
public interface IABMessageNotify {

    void onTextMessage(int serverId, int sessionId, String message);

    /**
     * Progress of the outgoing transfers: bytes sent (progress) in the range min..max.
     */
    void onProgressMessage(int serverId, int transferId, long min, long max, long progress);

    void onApplicationStarted(int serverId, int applicationId, boolean succeeded, int error);

    void onApplicationChecked(int serverId, int applicationId, boolean checked);

    void onTransferRequest(int serverId, int transferId, String name, String mimeType, long size);

    void onTransferData(int serverId, int transferId, long offset, int size, byte[] data);
}
