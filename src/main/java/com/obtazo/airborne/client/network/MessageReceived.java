package com.obtazo.airborne.client.network;

import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;

/**
 * Observer of the messages a MessageReceiver reads from a server.
 */
public interface MessageReceived {
    void onMessageReceived(int serverId, MessageType type, Message message);
}
