/*
 * Exposes one Airborne connection and its server discovery to the app, and reports every outcome
 * as a local broadcast. Discovery callbacks fill a lock-guarded map from server id to
 * ServerConfig. Connect looks a server up in that map, then runs retrying attempts on the
 * connection's executor and broadcasts the result. Most send operations throw NOT_CONNECTED unless
 * connected, and otherwise delegate to ABConnection. Incoming messages reach onMessageReceived,
 * which turns each type into a broadcast action with extras. When a heartbeat interval above zero
 * is set, text, transfer-data and hello messages also mark the link alive, and the last two
 * trigger a hello reply.
 */
package com.obtazo.airborne.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.ABClientException.Type;
import com.obtazo.airborne.client.discovery.DiscoveryFactory;
import com.obtazo.airborne.client.discovery.IAuthenticator;
import com.obtazo.airborne.client.discovery.IDiscoveryCallback;
import com.obtazo.airborne.client.discovery.IDiscoveryClient;
import com.obtazo.airborne.client.network.ABConnection;
import com.obtazo.airborne.client.network.ABConnection.ConnectResult;
import com.obtazo.airborne.client.network.IConnectionCallback;
import com.obtazo.airborne.client.network.MessageReceived;
import com.obtazo.airborne.client.network.SecurityProvider;
import com.obtazo.airborne.client.network.ServerConfig;
import com.obtazo.airborne.client.network.message.CheckApplicationAckMessage;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;
import com.obtazo.airborne.client.network.message.StartApplicationAckMessage;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;
import com.obtazo.airborne.client.util.ABInCapabilityServer;
import com.obtazo.airborne.client.util.ClientHolder;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/* package */final class ABClient implements IABClient, IDiscoveryCallback, IConnectionCallback, MessageReceived {

    /**
     * Shared with the broadcast manager, the security provider, every connection attempt and
     * ClientHolder.
     */
    private Context mContext;

    /**
     * Guards m_knownServers, which discovery callbacks write and Connect, Refresh and
     * RemoveServerList read or clear.
     */
    private Lock m_knownServersMutex;
    /**
     * Keyed by ServerConfig.getId(). Connect can reach only ids present here, so a server reported
     * only through OnInCapabilityServer cannot be connected.
     */
    private SparseArray<ServerConfig> m_knownServers;
    private IDiscoveryClient mDiscoveryClient;
    private ABConnection m_connection;
    private LocalBroadcastManager mBroadcastManager;
    private SecurityProvider mSecurityProvider;

    /**
     * Passed to the discovery factory and ClientHolder, and copied into every ABServerInfo
     * broadcast.
     */
    private int m_appId;
    /**
     * remember the id which is used in the last shot of 'this.Connect'
     */
    private int mLastConnectId = -1;
    /**
     * Holds the last interval given to SetHeartBeat. Only a value above zero turns on the liveness
     * handling in onMessageReceived.
     */
    private int mHeartBeat = 0;

    /**
     * the last time when 'UpdateServer' is called,the unit is milliseconds
     */
    private long mLastUpdateServerTime = 0;

    /**
     * The discovery client is created before the connection. If the factory returns null, the
     * constructor throws INVALID_CONFIGURATION and no connection or security provider is built.
     */
    public ABClient(int appid, Context context) throws ABClientException {
        m_appId = appid;
        m_knownServers = new SparseArray<ServerConfig>();

        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        mDiscoveryClient = DiscoveryFactory.CreateClient(appid, this, mContext);

        if (mDiscoveryClient == null) {
            throw new ABClientException(Type.INVALID_CONFIGURATION);
        }

        m_connection = new ABConnection(this);
        m_knownServersMutex = new ReentrantLock();
        mSecurityProvider = new SecurityProvider(context);
    }

    @Override
    public final int getAppId() {
        return m_appId;
    }

    @Override
    public void Connect(int id) throws ABClientException {

        // This check runs before mLastConnectId is written, so a call rejected as
        // ALREADY_CONNECTED keeps the previous id. An unknown id still overwrites it before
        // SERVER_NOT_AVAILABLE is thrown.
        if (m_connection.IsConnected()) {
            throw new ABClientException(Type.ALREADY_CONNECTED);

        }

        this.mLastConnectId = id;
        final ServerConfig selectedServer;

        try {
            // An unknown id fails here, on the calling thread, before any background work is
            // queued.
            m_knownServersMutex.lock();

            selectedServer = m_knownServers.get(id);

            if (selectedServer == null) {
                throw new ABClientException(Type.SERVER_NOT_AVAILABLE);
            }

        } finally {
            m_knownServersMutex.unlock();
        }

        // Inside the Runnable, this names the anonymous class, so the outer instance is captured
        // here. It is passed as both the connection callback and the message receiver.
        final ABClient _this = this;

        // Connect returns right after queueing this task, so the caller learns the outcome only
        // from the broadcast at the end.
        m_connection.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {

                ConnectResult result;

                int count = -1;
                boolean ret = false;
                // Up to four attempts (count 0 to 3). Each failed attempt sleeps (count + 1) *
                // 3000 ms, so four failures wait 3 + 6 + 9 + 12 = 30 s before the result is
                // broadcast. NOT_AUTH ends at once, since only the user's passcode can change it.
                // The authenticator is fetched again for every attempt.
                do {
                    count++;

                    IAuthenticator authenticator = mDiscoveryClient.getAuthenticator();
                    result = m_connection.Connect(
                            selectedServer,
                            mSecurityProvider,
                            authenticator,
                            _this,
                            _this,
                            mContext);

                    if (result == ConnectResult.CONNECTED) {
                        ret = true;
                    } else if (result == ConnectResult.NOT_AUTH) {
                        break;
                    } else {
                        try {
                            Thread.sleep((count + 1) * 3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while ((!ret) && (count < 3));

                // result holds the outcome of the last attempt only. FAILED maps to
                // ON_CONNECT_ERROR, and any other value not listed sends nothing.
                switch (result) {
                    case CONNECTED:
                        NotifyServerId(IABClient.NOTIFY_ON_CONNECT, selectedServer.getId());
                        break;
                    case FAILED:
                        NotifyServerId(IABClient.NOTIFY_ON_CONNECT_ERROR, selectedServer.getId());
                        break;
                    case NOT_AUTH:
                        NotifyServerId(IABClient.NOTIFY_ON_AUTH_NEEDED, selectedServer.getId());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void Disconnect() throws ABClientException {
        // RemoveServerList depends on this throw when nothing is connected and catches it.
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.Disconnect();
    }


    @Override
    public void OnHeartBeatTimeout(int serverId) throws ABClientException {

        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        Intent i = new Intent();
        i.setAction(IABClient.NOTIFY_ON_HEARTBEAT_TIMEOUT);
        i.putExtra("id", serverId);

        mBroadcastManager.sendBroadcast(i);

    }

    @Override
    public void SetHeartBeat(int interval) {
        // The interval goes to the connection and is also kept locally, because onMessageReceived
        // checks mHeartBeat.
        m_connection.setHeartBeat(interval);

        mHeartBeat = interval;
    }

    @Override
    public void SetPasscode(int id, String passcode) {
        // Stored per server id. The provider is handed to every connection attempt, so after
        // ON_AUTH_NEEDED the caller sets the passcode and calls Connect again.
        mSecurityProvider.setPasscode(id, passcode);
    }

    @Override
    public void SendControlKey(ControlKeys key) throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.SendControlKey(key);
    }

    /**
     * Not part of IABClient. onMessageReceived calls it to answer transfer-data and hello messages
     * while a heartbeat is set.
     */
    public void SendHello() throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.SendHello();
    }

    @Override
    public void SendText(int type, String text) throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.SendText(type, text);
    }

    @Override
    public void SendTransferAck(boolean result, int id, long received) throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.SendTransferAck(result, id, received);
    }

    @Override
    public void CheckApplication(int myId, CheckApplicationReason reason) throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.CheckApplication(myId, reason);
    }

    @Override
    public void SetTransferSize(long size) throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.SetTransferSize(size);
    }

    @Override
    public int StartTransfer(String file, String mimetype) throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        return m_connection.StartTransfer(file, mimetype, mContext);
    }

    @Override
    public int StartTransfer(byte[] data, String name) throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        return m_connection.StartTransfer(data, name, mContext);
    }

    @Override
    public void CancelTransfer() throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.CancelTransfer();
    }

    @Override
    public void UpdateServer(int connectionId) throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }
        // Only forwarded calls update the timestamp, so the 30 s window counts from the last
        // forwarded call. For calls at 0 s, 10 s and 31 s, the first is forwarded because the
        // stored time is 0, the second is dropped, and the third is forwarded because 31000 - 0 >
        // 30000.
        long time = System.currentTimeMillis();

        if (mLastUpdateServerTime == 0 || time - mLastUpdateServerTime > 30L * 1000l) {
            mLastUpdateServerTime = time;
            mDiscoveryClient.UpdateServer(connectionId);
        }
    }

    @Override
    public void AddInCapabilityServer(Object server) {
        // Any object of another type is ignored without an error.
        if (server instanceof ABInCapabilityServer) {
            mDiscoveryClient.AddInCapabilityServer((ABInCapabilityServer) server);
        }
    }

    @Override
    public void ClearInCapabilityServers() {
        mDiscoveryClient.ClearInCapabilityServers();
    }

    @Override
    public final boolean IsConnected() {
        return m_connection.IsConnected();
    }

    @Override
    public void StartDiscovery() {
        mDiscoveryClient.Start();
    }

    @Override
    public void StopDiscovery() {
        mDiscoveryClient.Stop();
    }

    @Override
    public void Refresh() {
        // Clears the local map and the ClientHolder list, then asks discovery to find devices
        // again. Servers return through OnServer. Search, by contrast, keeps both lists.
        try {
            m_knownServersMutex.lock();
            m_knownServers.clear();
        } finally {
            m_knownServersMutex.unlock();
        }

        ClientHolder.getInstance(m_appId, mContext).getServerList().clear();
        mDiscoveryClient.RefreshDevice();
    }

    @Override
    public void RemoveServerList() {
        try {
            m_knownServersMutex.lock();
            m_knownServers.clear();
        } finally {
            m_knownServersMutex.unlock();
        }
        // Runs after the map is cleared. The NOT_CONNECTED throw is caught so the ClientHolder and
        // discovery lists are still cleared.
        try {
            Disconnect();
        } catch (ABClientException e) {
            e.printStackTrace();
        }

        ClientHolder.getInstance(m_appId, mContext).getServerList().clear();
        mDiscoveryClient.ClearDeviceList();

    }

    @Override
    public void ServerNoResponse() throws ABClientException {
        if (!m_connection.IsConnected()) {
            throw new ABClientException(Type.NOT_CONNECTED);
        }

        m_connection.ServerNoResponse();
    }

    @Override
    public void Search() {
        mDiscoveryClient.Refresh();
    }

    /**
     * Shared by the connect outcome and disconnect broadcasts, whose only extra is the server id
     * under "id".
     */
    private void NotifyServerId(String action, int id) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("id", id);

        mBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDisconnect(int id) {
        NotifyServerId(IABClient.NOTIFY_ON_DISCONNECT, id);
    }

    @Override
    public void OnServer(ServerConfig s) {
        // A server reported again with the same id replaces the earlier entry. The broadcast is
        // sent after the lock is released.
        try {
            m_knownServersMutex.lock();

            m_knownServers.put(s.getId(), s);
        } finally {
            m_knownServersMutex.unlock();
        }
        Intent i = new Intent();
        i.setAction(IABClient.NOTIFY_ON_SERVER);
        i.putExtra("com.obtazo.airborne.client.server",
                new ABServerInfo(s.getId(), m_appId, s.getInstanceName(), s.getHost()));
        mBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void OnServerDisappeared(ServerConfig s) {
        try {
            m_knownServersMutex.lock();

            // SparseArray.delete does nothing for an absent id, but the ON_SERVER_LOST broadcast
            // is sent either way.
            m_knownServers.delete(s.getId());
        } finally {
            m_knownServersMutex.unlock();
        }

        Intent i = new Intent();
        i.setAction(IABClient.NOTIFY_ON_SERVER_LOST);
        i.putExtra("id", s.getId());

        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Only broadcast. The server is not added to m_knownServers, so Connect rejects its id unless
     * OnServer also reports it.
     */
    @Override
    public void OnInCapabilityServer(ServerConfig s) {
        Intent i = new Intent();
        i.setAction(IABClient.NOTIFY_ON_INCAPABILITY_SERVER);
        i.putExtra("com.obtazo.airborne.client.server",
                new ABServerInfo(s.getId(), m_appId, s.getInstanceName(), s.getHost()));
        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Each case casts msg to the class matching type and fills an intent. The "server" extra is
     * added after the switch, for all types that broadcast. HELLO returns without a broadcast, and
     * types without a case leave intent null, so nothing is sent.
     */
    @Override
    public void onMessageReceived(int serverId, MessageType type, Message msg) {
        Intent intent = null;
        TextMessage tMsg = null;
        ProgressMessage pMsg = null;

        CheckApplicationAckMessage aMsg = null;
        StartApplicationAckMessage saMsg = null;
        TransferRequestMessage trMsg = null;
        TransferDataMessage tdMsg = null;

        switch (type) {
            case TEXT:
                intent = new Intent();
                tMsg = (TextMessage) msg;

                intent.setAction(IABClient.NOTIFY_ON_MSG_TEXT);
                intent.putExtra("id", tMsg.getId());
                intent.putExtra("text", tMsg.getText());

                // With a heartbeat set, a text message counts as proof the server is alive, but no
                // hello is sent in reply.
                if (mHeartBeat > 0) {
                    m_connection.notifyAlive();
                }
                break;
            case PROGRESS:
                intent = new Intent();
                pMsg = (ProgressMessage) msg;

                intent.setAction(IABClient.NOTIFY_ON_MSG_PROGRESS);
                intent.putExtra("id", pMsg.getId());
                intent.putExtra("min",pMsg.getMin());
                intent.putExtra("max", pMsg.getMax());
                intent.putExtra("progress", pMsg.getProgress());
                break;
            case CHECKAPP_ACK:
                intent = new Intent();
                aMsg = (CheckApplicationAckMessage) msg;

                intent.setAction(IABClient.NOTIFY_ON_MSG_CHECKAPP);
                intent.putExtra("neroid", aMsg.getNeroAppId());
                intent.putExtra("result", aMsg.isSuccess());
                break;

            case STARTAPP_ACK:
                intent = new Intent();
                saMsg = (StartApplicationAckMessage) msg;

                intent.setAction(IABClient.NOTIFY_ON_MSG_STARTAPP);
                intent.putExtra("neroid", saMsg.getNeroAppId());
                intent.putExtra("started", saMsg.isStarted());
                intent.putExtra("result", saMsg.getResultCode());
                break;
            case TRANSFER_REQ:
                intent = new Intent();
                trMsg = (TransferRequestMessage) msg;

                intent.setAction(IABClient.NOTIFY_ON_MSG_TRANS_REQ);
                // For transfer messages, "id" carries the transfer cookie, not a server id. The
                // server id is in "server".
                intent.putExtra("id", trMsg.getCookie());
                intent.putExtra("name", trMsg.getName());
                intent.putExtra("mimetype", trMsg.getMimeType());
                intent.putExtra("size", trMsg.getSize());
                break;
            case TRANSFER_DATA:
                intent = new Intent();
                tdMsg = (TransferDataMessage) msg;

                intent.setAction(IABClient.NOTIFY_ON_MSG_TRANS_DATA);
                intent.putExtra("id", tdMsg.getCookie());
                intent.putExtra("offset", tdMsg.getOffset());
                intent.putExtra("size", tdMsg.getSize());
                intent.putExtra("data", tdMsg.getData());

                // UpdateServer is throttled to one call per 30 s. If it throws, notifyAlive and
                // SendHello are skipped, but the data broadcast is still sent.
                if (mHeartBeat > 0) {
                    try {
                        ABClient.this.UpdateServer(serverId);
                        m_connection.notifyAlive();
                        ABClient.this.SendHello();
                    } catch (ABClientException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case HELLO:
                // The same liveness sequence as transfer data. The return skips the broadcast, so
                // hellos never reach receivers.
                if (mHeartBeat > 0) {
                    Log.v("==HeartBeatManager==", "Receive Hellow Message");
                    try {
                        ABClient.this.UpdateServer(serverId);
                        m_connection.notifyAlive();
                        ABClient.this.SendHello();
                    } catch (ABClientException e) {
                        e.printStackTrace();
                    }
                }
                return;
            default:
                break;
        }
        if (intent != null) {
            intent.putExtra("server", serverId);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void RemoveServer(int id) {
        // Only the discovery client is told. m_knownServers keeps its entry until
        // OnServerDisappeared or a clear.
        mDiscoveryClient.RemoveServer(id);
    }

}
