package com.obtazo.airborne.client.network;

/**
 * Bytes announced (total) and bytes sent (progress) of the outgoing transfers.
 */
public class TransferProgress {
    public long total;
    public long progress;
}
