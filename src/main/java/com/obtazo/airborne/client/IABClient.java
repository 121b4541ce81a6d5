/*
 * Declares the public contract of an Airborne client. It defines the local broadcast actions, four
 * IntentFilters that group those actions for receiver registration, and the calls for discovery,
 * connection, messaging and file transfer. Discovery and connection results come back as
 * broadcasts, not return values.
 */
package com.obtazo.airborne.client;

import android.content.IntentFilter;

/**
 * The core entry point for accessing the functionality of Airborne
 * 
 */
public interface IABClient {

    /**
     * Sent with the server id under "id" when OnHeartBeatTimeout is called while connected.
     */
    public static final String NOTIFY_ON_HEARTBEAT_TIMEOUT = "com.obtazo.airborne.client.notify.ON_HEARTBEAT_TIMEOUT";
    /**
     * Sent once when a connection attempt is refused for lack of authorization. The caller answers
     * with SetPasscode and then Connect.
     */
    public static final String NOTIFY_ON_AUTH_NEEDED = "com.obtazo.airborne.client.notify.ON_AUTH_NEEDED";
    /**
     * Each message action also carries the sending server's id under "server".
     */
    public static final String NOTIFY_ON_MSG_TEXT = "com.obtazo.airborne.client.notify.ON_MSG_TEXT";
    public static final String NOTIFY_ON_MSG_PROGRESS = "com.obtazo.airborne.client.notify.ON_MSG_PROGRESS";
    public static final String NOTIFY_ON_MSG_CHECKAPP = "com.obtazo.airborne.client.notify.ON_MSG_CHECKAPP";
    public static final String NOTIFY_ON_MSG_STARTAPP = "com.obtazo.airborne.client.notify.ON_MSG_STARTAPP";
    public static final String NOTIFY_ON_MSG_TRANS_REQ = "com.obtazo.airborne.client.notify.ON_MSG_TRANS_REQ";
    public static final String NOTIFY_ON_MSG_TRANS_DATA = "com.obtazo.airborne.client.notify.ON_MSG_TRANS_DATA";
    /**
     * Sent once after Connect's retries end, with the server id under "id".
     */
    public static final String NOTIFY_ON_CONNECT = "com.obtazo.airborne.client.notify.ON_CONNECT";
    public static final String NOTIFY_ON_DISCONNECT = "com.obtazo.airborne.client.notify.ON_DISCONNECT";
    public static final String NOTIFY_ON_CONNECT_ERROR = "com.obtazo.airborne.client.notify.ON_CONNECT_ERROR";
    /**
     * Servers reported through the incapability action never enter the connectable list, so only
     * ids from NOTIFY_ON_SERVER work with Connect.
     */
    public static final String NOTIFY_ON_SERVER = "com.obtazo.airborne.client.notify.ON_SERVER";
    public static final String NOTIFY_ON_SERVER_LOST = "com.obtazo.airborne.client.notify.ON_SERVER_LOST";
    public static final String NOTIFY_ON_INCAPABILITY_SERVER = "com.obtazo.airborne.client.notify.ON_INCAPABILITY_SERVER";
    public static final String NOTIFY_ON_TRANSFER_START = "com.obtazo.airborne.client.notify.ON_TRANSFER_START";
    public static final String NOTIFY_ON_TRANSFER_CANCELLED = "com.obtazo.airborne.client.notify.ON_TRANSFER_CANCELLED";
    public static final String NOTIFY_ON_TRANSFER_FINISHED = "com.obtazo.airborne.client.notify.ON_TRANSFER_FINISHED";
    public static final String NOTIFY_ON_TRANSFER_PROGRESS = "com.obtazo.airborne.client.notify.ON_TRANSFER_PROGRESS";

    /**
     * Filters grouping the broadcast actions above
     */
    public static final IntentFilter SERVER_FILTER = new IntentFilter() {
        {
            // ON_SERVER and ON_INCAPABILITY_SERVER carry an ABServerInfo under
            // "com.obtazo.airborne.client.server". ON_SERVER_LOST carries only "id".
            addAction(NOTIFY_ON_SERVER);
            addAction(IABClient.NOTIFY_ON_SERVER_LOST);
            addAction(IABClient.NOTIFY_ON_INCAPABILITY_SERVER);
        }
    };

    /**
     * Groups the connection lifecycle actions. Each one carries the server id under "id".
     */
    public static final IntentFilter CONNECTION_FILTER = new IntentFilter() {
        {
            addAction(NOTIFY_ON_CONNECT);
            addAction(NOTIFY_ON_DISCONNECT);
            addAction(NOTIFY_ON_CONNECT_ERROR);
            addAction(NOTIFY_ON_AUTH_NEEDED);
            addAction(NOTIFY_ON_HEARTBEAT_TIMEOUT);
        }
    };

    /**
     * The filters are shared static instances, so adding an action to one changes what every later
     * registration with it receives.
     */
    public static final IntentFilter TRANSFER_FILTER = new IntentFilter() {
        {
            addAction(NOTIFY_ON_TRANSFER_START);
            addAction(NOTIFY_ON_TRANSFER_CANCELLED);
            addAction(NOTIFY_ON_TRANSFER_FINISHED);
            addAction(NOTIFY_ON_TRANSFER_PROGRESS);
        }
    };

    /**
     * Has one action for each incoming message type that is broadcast. Hello messages are never
     * broadcast, so none is listed.
     */
    public static final IntentFilter MESSAGE_FILTER = new IntentFilter() {
        {
            addAction(NOTIFY_ON_MSG_TEXT);
            addAction(NOTIFY_ON_MSG_PROGRESS);
            addAction(NOTIFY_ON_MSG_CHECKAPP);
            addAction(NOTIFY_ON_MSG_STARTAPP);
            addAction(NOTIFY_ON_MSG_TRANS_REQ);
            addAction(NOTIFY_ON_MSG_TRANS_DATA);
        }
    };

    int getAppId();

	/**
	 * Refresh the server list
	 */
	void Refresh();

    /**
     * Clears the known servers, then disconnects if connected, ignoring NOT_CONNECTED.
     */
    void RemoveServerList();

	/**
	 * Only forwards to discovery. Connect still accepts the id until discovery reports the server
	 * lost.
	 */
	void RemoveServer(int id);

	/**
	 * Discover servers. The result will be given via broadcast.
	 */
    void StartDiscovery();

    void StopDiscovery();

	/**
	 * Connect to the server specified by id
	 * 
	 * @param id
	 *            - the id of server which you want connect to
	 * @throws ABClientException
	 */
	void Connect(int id) throws ABClientException;

	/**
	 * Disconnect current connection
	 * 
	 * @throws ABClientException if not connected
	 */
	void Disconnect() throws ABClientException;

    /**
     * Throws NOT_CONNECTED when no connection is open. Otherwise it broadcasts
     * NOTIFY_ON_HEARTBEAT_TIMEOUT.
     */
    void OnHeartBeatTimeout(int serverId) throws ABClientException;

    /**
     * An interval above zero makes incoming text, transfer-data and hello messages count as
     * liveness.
     */
    void SetHeartBeat(int interval);

    /**
     * Takes effect on the next Connect attempt for that server id.
     */
    void SetPasscode(int id, String passcode);

    void SendControlKey(ControlKeys key) throws ABClientException;

	void SendText(int type, String text) throws ABClientException;

    void SendTransferAck(boolean result, int id, long received) throws ABClientException;

    void CheckApplication(int myId, CheckApplicationReason reason) throws ABClientException;

    /**
     * This and the following send and transfer calls throw NOT_CONNECTED when no connection is
     * open.
     */
    void SetTransferSize(long size) throws ABClientException;

	int StartTransfer(String file, String mimetype) throws ABClientException;

	int StartTransfer(byte[] data, String name) throws ABClientException;

	void CancelTransfer() throws ABClientException;

	/**
	 * Update server info
	 * 
	 * @param connectId
	 *            the id of the connection
	 */
	void UpdateServer(int connectId) throws ABClientException;

	/**
	 * Typed as Object, but an argument that is not an ABInCapabilityServer is ignored.
	 */
	void AddInCapabilityServer(Object server);
	void ClearInCapabilityServers();

    void ServerNoResponse() throws ABClientException;

    /**
	 * @return true, if we're connected; false if not or not yet known
	 */
	boolean IsConnected();

    /**
     * Asks discovery to look again without clearing known servers, unlike Refresh.
     */
    void Search();

}
