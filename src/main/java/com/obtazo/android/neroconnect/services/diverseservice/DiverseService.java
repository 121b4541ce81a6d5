/*
 * Web service for phone-side actions: placing or dialing a call, reading and replacing the
 * wallpaper, and passing keep-alive, connect and restart signals to the background service. It
 * also reports device status, using the root device info read once at construction and the
 * external storage state. The call, dial and wallpaper methods wrap any failure in a
 * ServiceException carrying its localized message.
 */
package com.obtazo.android.neroconnect.services.diverseservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.ServerController;
import com.obtazo.android.neroconnect.services.RootDeviceInfo;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.InputStream;
import java.util.logging.Logger;

@WebService
public class DiverseService extends RPCService{
	public static Logger log = Logger.getLogger(DiverseService.class.getSimpleName());
	
	/**
	 * The same object as mBackgroundService, held as a plain Context for starting activities and
	 * reading preferences.
	 */
	private Context mContext;
	private AbstractBackgroundService mBackgroundService;
	/**
	 * Read once in the constructor. keepAlive and keepAliveEx use this copy, while
	 * getRootDeviceInfo reads the info afresh.
	 */
	private RootDeviceInfo mRootDeviceInfo;
	
/****************************************************************************
* Constructors / Desctructor / Getters / Setters
****************************************************************************/
	
	public DiverseService(AbstractBackgroundService context){
		mContext = this.mBackgroundService = context;
		mRootDeviceInfo = ServerController.getCurrentDeviceInfo(mBackgroundService, PreferenceManager.getDefaultSharedPreferences(mBackgroundService));
	}
	
	@Override
	public void onRegister() {
	}

	@Override
	public void onUnregister() {
	}

/****************************************************************************
* WebMethods
****************************************************************************/

	@WebMethod(method=WebMethod.Method.POST)
	public void call(
			@WebParam(name="number")String number)throws ServiceException{
		try{
			Uri callUri = Uri.parse("tel:"+number);
			// ACTION_CALL places the call at once; for example, number "5551234" gives the URI
			// tel:5551234.
			Intent intent = new Intent(Intent.ACTION_CALL, callUri);
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
			// startActivity throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mContext.startActivity(intent);
		}catch(Exception e){
			throw new ServiceException(e.getLocalizedMessage(), e);
		}
	}
	@WebMethod(method=WebMethod.Method.POST)
	public void dial(
			@WebParam(name="number")String number)throws ServiceException{
		try{
			Uri callUri = Uri.parse("tel:"+number);
			// ACTION_DIAL only opens the dialer with the number filled in and leaves placing the
			// call to the user.
			Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mContext.startActivity(intent);
		}catch(Exception e){
			throw new ServiceException(e.getLocalizedMessage(), e);
		}
	}

	@WebMethod
	public InputStream getWallpaper()throws ServiceException{
		try{
			return WallpaperSupport.getWallpaper(mContext);
		}catch(Exception e){
			throw new ServiceException(e.getLocalizedMessage(), e);
		}
	}
	
	@WebMethod(method=WebMethod.Method.POST)
	public void setWallpaper(
			@WebParam(name="body",type=WebParam.Type.BODY)InputStream body)throws ServiceException{
		try{
			WallpaperSupport.setWallpaper(mContext, body);
		}catch(Exception e){
			throw new ServiceException(e.getLocalizedMessage(), e);
		}
	}

	@WebMethod(readOnly=true, method=WebMethod.Method.POST, comment="Get this to enshure the service stays alive.")
	public void alive(){
		// Same effect as connect: the background service receives a server-connected event.
		connect();
	}
	
	@WebMethod(readOnly=true, method=WebMethod.Method.POST, comment="Call this to notify the server about a new client.")
	public void connect(){
		mBackgroundService.onServerConnectedEvent();
	}
	
	@WebMethod(readOnly=true, method=WebMethod.Method.POST, comment="Call this to force the server to restart and wait for a new client.")
	public void requestRestart(){
		Handler handler = mBackgroundService.getHandler();
		// With no handler the request is dropped silently. Otherwise the restart is queued as a
		// message rather than run on this thread.
		if(handler!=null){
			handler.sendEmptyMessage(AbstractBackgroundService.MSG_SERVER_REQUEST_RESTART);
		}
	}

	/**
	 * Both fields stay null until keepAliveEx fills them.
	 */
	@XmlRootElement(name = "DeviceStatus", namespace="urn:android.obtazo.com:xsd")
	static public class DeviceStatus{
		@XmlElement
		public Boolean sdCardMounted = null;
		@XmlElement
		public String uuid = null;
		
	}
	
	/**
	 * One instance is shared by every DiverseService, and each keepAliveEx call overwrites its
	 * fields and returns that same object.
	 */
	private static DeviceStatus s_deviceStatus = new DeviceStatus();
	
	@WebMethod(readOnly=true, method=WebMethod.Method.GET)
	public String keepAlive(){
		// Throws NullPointerException if mRootDeviceInfo is null.
		return mRootDeviceInfo.uuid;
	}
	
	@WebMethod(readOnly=true)
	public DeviceStatus keepAliveEx(){
		// The uuid is copied only when device info exists, so a null info leaves the earlier value
		// in place.
		if(mRootDeviceInfo!=null && s_deviceStatus.uuid != mRootDeviceInfo.uuid) s_deviceStatus.uuid = mRootDeviceInfo.uuid;
		// True only when the storage state equals MEDIA_MOUNTED, so states such as
		// MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED give false.
		s_deviceStatus.sdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		return s_deviceStatus;
	}
	
	@WebMethod(readOnly=true)
	public RootDeviceInfo getRootDeviceInfo(){
		// Reads the preferences again on each call, so the result can differ from the copy held in
		// mRootDeviceInfo.
		return ServerController.getCurrentDeviceInfo(mContext, PreferenceManager.getDefaultSharedPreferences(mContext));
	}
}
