package com.obtazo.airborne.client.network;

/**
 * States of an outgoing transfer in TransferService.
 */
public enum TransferState {
    WAITING,
    WAIT_FOR_ACK,
    TRANSFERRING,
    FINISHED,
    ABORTED
}
