/*
 * Manages one client session with a server. Connect runs a two-step authentication through the
 * authenticator and security provider. It then opens a blocking socket on the port the server
 * returns and starts a message sender, a message receiver and, when a heartbeat limit is set, a
 * HeartBeatMgr on that channel. The same start binds TransferService, and once bound the receiver
 * and sender are registered with it under the server id, which is what the transfer methods go
 * through. Send methods queue messages only while not disconnecting, and Disconnect tears
 * everything down on the executor so a later Connect builds fresh workers.
 */
package com.obtazo.airborne.client.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.airborne.client.CheckApplicationReason;
import com.obtazo.airborne.client.ControlKeys;
import com.obtazo.airborne.client.IABClient;
import com.obtazo.airborne.client.discovery.IAuthenticator;
import com.obtazo.airborne.client.network.message.CheckApplicationReqMessage;
import com.obtazo.airborne.client.network.message.ControlKeyMessage;
import com.obtazo.airborne.client.network.message.HelloMessage;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferAckMessage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ABConnection
{
	/**
	 * Outcome of Connect: NOT_AUTH tells the caller to obtain credentials, while FAILED covers
	 * rejected verification, unexpected response codes and socket or binding errors.
	 */
	public enum ConnectResult
    {
        CONNECTED,
        FAILED,
        NOT_AUTH
    }
	
	private ExecutorService m_taskExecutor;
	private IABClient mABClient = null;
	/**
	 * Held weakly so the connection never keeps the caller's callback alive; get() returns null
	 * once it has been collected.
	 */
	private WeakReference<IConnectionCallback> mCallbacks;	
	private SocketChannel mClientChannel;
	private MessageSender mMessageSender;
	private MessageReceiver mMessageReceiver;
	private HeartBeatMgr mHeartBeatMgr;
	private ServerConfig mServerConfig;
	/**
	 * Cookie from MessageReceiver.registerNotify; -1 means no observer is registered, so
	 * ShutdownConnection skips unregistering.
	 */
	private int mReceiveCookie;
	/**
	 * Heartbeat limit handed to HeartBeatMgr; 0 or less means the heartbeat thread is never
	 * started.
	 */
	private int mHeartBeat = 0;
	/**
	 * Time of the last hello actually let through by SendHello, 0 before the first one.
	 */
	private long mLastBeatTime = 0;
	/**
	 * Set while Disconnect is pending; IsConnected and every Send method check it so nothing is
	 * queued on workers being torn down.
	 */
	public boolean mbDisconnecting = false;
	
	private Context mContext;
	private boolean mBound;
	private TransferService mTransferService;
	/**
	 * Binding completes asynchronously, so mTransferService stays null until onServiceConnected
	 * runs, and transfer calls return -1 or do nothing until then.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
		    TransferService.TransferBinder binder = (TransferService.TransferBinder) service;
		    mTransferService = binder.getService();
		    
		    // Hands the sender and receiver that StartConnection started to the service, keyed by
		    // server id, so transfers run over this same channel.
		    mTransferService.registerConnection(mServerConfig.getId(), mMessageReceiver, mMessageSender);
		    
		    mBound = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{		
			mBound = false;
			
		    mTransferService.unregisterConnection(mServerConfig.getId());
		    mTransferService = null;
		}
	};
	
	public ABConnection(IABClient client)
	{
		mABClient = client;
		// Cached pool that runs Disconnect's teardown, so the caller does not block on thread
		// joins.
		m_taskExecutor = Executors.newCachedThreadPool();
		mClientChannel = null;
		mMessageSender = new MessageSender(this);
		mMessageReceiver = new MessageReceiver(this);
		mHeartBeatMgr = new HeartBeatMgr(this);
		mCallbacks = new WeakReference<IConnectionCallback>(null);
		mBound = false;
		
		mReceiveCookie = -1;		
	}
	
	/**
	 * Must be called before Connect; StartConnection reads it only when deciding whether to start
	 * the heartbeat thread.
	 */
	public void setHeartBeat(int heart_beat)
	{
		mHeartBeat = heart_beat;
	}
	
	/**
	 * Resets HeartBeatMgr's count of missed intervals; does nothing once Disconnect has cleared
	 * the manager.
	 */
	public void notifyAlive()
	{
		if(mHeartBeatMgr != null)
			mHeartBeatMgr.notifyAlive();
	}
	
	/**
	 * Runs on the heartbeat thread after too many silent intervals; an exception from the client
	 * is only printed.
	 */
	public void onHeartBeatTimeout(int serverId)
	{
		if(mABClient != null)
		{
			try {
				mABClient.OnHeartBeatTimeout(serverId);
			} catch (ABClientException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final ExecutorService getExecutorService()
	{
		return m_taskExecutor;
	}
	
	/**
	 * Checks only that a channel exists and no Disconnect is pending; IsConnectedViaLowCheck asks
	 * the socket itself.
	 */
	public final boolean IsConnected()
    {
		return ((mClientChannel != null) && (!mbDisconnecting));
    }
	
	public final boolean IsConnectedViaLowCheck()
    {
    	return ((mClientChannel != null) && mClientChannel.isConnected());
    }
	
	// Authenticates against the server and opens the message channel on the port it returns.
	// Response code 0 means success, 2 means not authorized, as is a missing passcode.
	public ConnectResult Connect(ServerConfig serverConfig, SecurityProvider provider, IAuthenticator authorizer,
			IConnectionCallback callback, MessageReceived messageObserver, Context context)
    {
		 AuthResponse response = authorizer.AuthStart(serverConfig, provider.CreateAuthRequest());
		 if(response.getR() == 0)
		 {
			AuthVerify verify = provider.CreateAuthVerify(serverConfig.getId(), response);
			// No passcode given yet (or an unusable B): the user has to be asked for it.
			if(verify == null)
				return ConnectResult.NOT_AUTH;
			
			AuthVerifyResponse verify_response = authorizer.AuthFinish(serverConfig, verify);
			if(verify_response != null)
			{
				if(provider.VerifyAuth(verify, verify_response))
				{	
					try 
					{
						// Connect
						InetSocketAddress remoteAddress = new InetSocketAddress(serverConfig.getHost(), verify_response.getPort());
				    	// Set before StartConnection because it reads the server id from
				    	// mServerConfig; cleared again on either failure path.
				    	mServerConfig = serverConfig;
						mClientChannel = StartConnection(provider.getClientId(), remoteAddress, messageObserver, context);
			        	
			        } 
					catch (IOException e)
			        {
			            Log.e("ABClient", "Could connect to server", e);		            
			            mServerConfig = null;
			            return ConnectResult.FAILED;
			        } 
					catch (Exception e) {
						e.printStackTrace();
						mServerConfig = null;
						return ConnectResult.FAILED;
					}
					
					// Stored only after a successful start, so a failed Connect never records the
					// callback.
					mCallbacks = new WeakReference<IConnectionCallback>(callback);
					return ConnectResult.CONNECTED;
				}
			}
			// Reached when AuthFinish returns null or the provider rejects the server's
			// verification response.
			return ConnectResult.FAILED;
		 }
		 else if(response.getR() == 2)
		 {
			return ConnectResult.NOT_AUTH; 
		 }
		 else 
			return ConnectResult.FAILED;
    }	
	
	public void Disconnect()
    {
		// A second Disconnect while one is pending is ignored; the flag is cleared only at the end
		// of the teardown task.
		if(mbDisconnecting)
			return;
		
        mbDisconnecting = true;
		m_taskExecutor.submit(new Runnable(){

			@Override
			public void run() {
				            	
            	// Uses the context saved by StartConnection, the same one that was passed to
            	// bindService.
            	ShutdownConnection(mContext);
            	            	
        		IConnectionCallback callback = mCallbacks.get(); 
				if(callback != null)
				{
					callback.onDisconnect(mServerConfig.getId());
					mCallbacks.clear();
				}

        		// Workers are dropped because a finished Java thread cannot be restarted;
        		// StartConnection creates new ones when it finds them null.
        		mMessageSender = null;
        		mMessageReceiver = null;
        		
        		if(mHeartBeatMgr != null)
        			mHeartBeatMgr.terminate();
    			try {
    				if(mHeartBeatMgr != null)
						mHeartBeatMgr.join();
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
        		mHeartBeatMgr = null;
        		
        		mClientChannel = null;
        		mServerConfig = null;
        		mCallbacks = new WeakReference<IConnectionCallback>(null);
                // Cleared last, so Send calls and another Disconnect stay blocked until every
                // field has been reset.
                mbDisconnecting = false;
				
			}});
    }

	/**
	 * Asks the client to remove this server, unless no server is set or its id is -1.
	 */
	public void ServerNoResponse() {
		if(mServerConfig != null && mServerConfig.getId() != -1)
		{
			mABClient.RemoveServer(mServerConfig.getId());
		}
	}

	private SocketChannel StartConnection(String strClientId, InetSocketAddress remoteAddress,
			MessageReceived messageObserver, Context context) throws IOException
    {
        SocketChannel clientChannel = SocketChannel.open();
        // Any exception, including the bindService failure, leaves started false, so the finally
        // block undoes whatever part of the start already ran.
        boolean started = false;
        try
        {
        clientChannel.configureBlocking(true);
        clientChannel.socket().setKeepAlive(true);
        // In blocking mode connect either completes and returns true or throws, so this branch is
        // the normal path.
        if (clientChannel.connect(remoteAddress))
        {
        	// start sender thread
        	if(mMessageSender == null)
        		mMessageSender = new MessageSender(this);
        	mMessageSender.setClientId(strClientId);
        	mMessageSender.setChannel(clientChannel);
        	mMessageSender.start();
        	
        	// start receiver thread
        	if(mMessageReceiver == null)
        		mMessageReceiver = new MessageReceiver(this);
        	
        	// Relies on Connect having set mServerConfig before this call.
        	mMessageReceiver.setServerId(mServerConfig.getId());
        	mMessageReceiver.setChannel(clientChannel);  
        	// The receiver holds the observer weakly; the returned cookie is kept so
        	// ShutdownConnection can unregister it.
        	mReceiveCookie = mMessageReceiver.registerNotify(new WeakReference<MessageReceived>(messageObserver));
        	mMessageReceiver.start();
        	
        	// start heart beat thread
        	if(mHeartBeatMgr == null)
        		mHeartBeatMgr = new HeartBeatMgr(this);
        	// With mHeartBeat at 0 the manager is created but never started; joining an unstarted
        	// thread returns at once, so shutdown still works.
        	if(mHeartBeat > 0)
        	{
        		mHeartBeatMgr.setServerId(mServerConfig.getId());
        		mHeartBeatMgr.setHeartBeat(mHeartBeat);
        		mHeartBeatMgr.start();
        	}
        	        	
        	// send a hello message
        	mMessageSender.send(new HelloMessage());
        	
        	// Saved for Disconnect, which must unbind with the same context.
        	mContext = context;
        	Intent intent = new Intent(mContext, TransferService.class);        	
			if(!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
				throw new IOException("Transfer service not available.");        		        		        	      	
        }
        
        started = true;
        }
        finally
        {
        	if(!started)
        		abortStart(clientChannel, context);
        }
        
        return clientChannel;
    }

    /**
     * Stops what StartConnection started and closes its channel. The threads are dropped, as in
     * Disconnect, since a Java thread can be started only once.
     */
    private void abortStart(SocketChannel clientChannel, Context context)
    {
    	mClientChannel = clientChannel;
    	ShutdownConnection(context);
    	mMessageSender = null;
    	mMessageReceiver = null;
    	mHeartBeatMgr = null;
    	mClientChannel = null;
    }

    /**
     * Order: unregister from and unbind the service, stop and join the sender, unregister the
     * observer, stop and join the receiver and heartbeat, then close the socket. Interrupts during
     * a join are ignored and a close failure is only logged.
     */
    private void ShutdownConnection(Context context)
    {
       	 // unbind service	
    	if(mBound)
    	{
    		mTransferService.unregisterConnection(mServerConfig.getId());
    		context.unbindService(mConnection);
    		mTransferService = null;
            mBound = false;
    	}
        
    	// release sender thread
    	if(mMessageSender != null)
    	{
    	mMessageSender.terminate();
		try {
			mMessageSender.join();
		} catch (InterruptedException e) {
		}
    	}
		
		// release receiver thread
		if(mReceiveCookie != -1 && mMessageReceiver != null)
		{
			mMessageReceiver.unregisterNotify(mReceiveCookie);
			mReceiveCookie = -1;
		}

		if(mMessageReceiver != null)
		{
		mMessageReceiver.terminate();
		try {
			mMessageReceiver.join();
		} catch (InterruptedException e) {
		}
		}
		
		// release heart beat thread
		if(mHeartBeatMgr != null)
		{
 		mHeartBeatMgr.terminate();
		try {
			mHeartBeatMgr.join();
		} catch (InterruptedException e) {
		}
		}
		        
        try 
        {
        	if(mClientChannel != null)
        		mClientChannel.close();
        }
        catch (IOException e)
        {
            Log.e("ABClient", "Could not close socket", e);
        }
    }

	/**
	 * This and the other Send methods silently drop the message while disconnecting or after
	 * Disconnect has cleared the sender.
	 */
	public void SendControlKey(ControlKeys controlKey) {
		ControlKeyMessage message = new ControlKeyMessage(controlKey);
    	if(!mbDisconnecting && mMessageSender != null)
    		mMessageSender.send(message);
	}

	public void SendText(int seq, String text) {
		TextMessage message =  new TextMessage(seq, text);
    	if(!mbDisconnecting && mMessageSender != null)
    		mMessageSender.send(message);
	}
	
	public void SendHello()
	{
		
		// Throttles hellos to one per 2000 ms: after a hello at 10000, a call at 11500 is skipped
		// (1500 < 2000) and one at 12000 is sent. The time is recorded even when the sender is
		// missing.
		long curTime = System.currentTimeMillis();
		if((mLastBeatTime == 0) || (mLastBeatTime != 0 && (curTime - mLastBeatTime) >= 2000))
		{
			mLastBeatTime = curTime;
			HelloMessage message =  new HelloMessage();
			if(!mbDisconnecting && mMessageSender != null)
			{
				Log.v("==HeartBeatManager==", "Send Hello to server");
				mMessageSender.send(message);
			}
		}
	}
	
	public void SendTransferAck(boolean success, int transferId, long transferSize)
	{
		TransferAckMessage message =  new TransferAckMessage(success, transferId, transferSize);
    	if(!mbDisconnecting && mMessageSender != null)
    		mMessageSender.send(message);
	}
	
	public void CheckApplication(int seq, CheckApplicationReason reason) {
		CheckApplicationReqMessage message =  new CheckApplicationReqMessage(seq, reason);
    	if(!mbDisconnecting && mMessageSender != null)
    		mMessageSender.send(message);
	}
	
	/**
	 * No effect until the service is bound.
	 */
	public void SetTransferSize(long size)
	{
		if(mTransferService != null)
			mTransferService.setTransferSize(size);
	}
	
	/**
	 * Returns the new transfer's id, or -1 when the path is not an existing readable regular file,
	 * a disconnect is pending, the service is not bound yet, or the service refuses the transfer.
	 */
	public int StartTransfer(String filePath, String nickName, Context context)
	{
		File file = new File(filePath);
        boolean canRead = file.exists() && file.canRead() && file.isFile();
        if(canRead)
        {
        	String fileName = file.getName();
        	long fileSize = file.length();
        	
        	Transfer transfer = new Transfer(file, fileName, nickName, fileSize);
        	
        	if(!mbDisconnecting && mTransferService != null 
        			&& mTransferService.startTransfer(mServerConfig.getId(), transfer))
        	{
        		return transfer.getId();
        	}
        }
        
        return -1;
	}
	
	/**
	 * Same as the file variant for an in-memory buffer, sent under the name "stream" with the
	 * buffer length as its size; a null buffer gives -1.
	 */
	public int StartTransfer(byte[] buffer, String nickName, Context context)
	{
		if(buffer != null)
		{
			String fileName = "stream";
        	long fileSize = buffer.length;
        	
        	Transfer transfer = new Transfer(buffer, fileName, nickName, fileSize);
        	        	
        	if(!mbDisconnecting && mTransferService != null 
        			&& mTransferService.startTransfer(mServerConfig.getId(), transfer))
        	{
        		return transfer.getId();
        	}
		}
        
        return -1;
	}
	
	/**
	 * Both cancel variants do nothing while the service is not bound.
	 */
	public void CancelTransfer()
	{
		if(mTransferService != null)
        	mTransferService.cancelTransfer();
	}
	
	public void CancelTransfer(int tranferId)
	{
		if(mTransferService != null)
        	mTransferService.cancelTransfer(tranferId);
	}
}
