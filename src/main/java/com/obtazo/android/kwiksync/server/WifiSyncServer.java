/*
 * Receives JSON command strings from a connected peer, routes each one by its "cmd" field, and
 * answers through the application's client with SendText or StartTransfer. The work for each media
 * kind goes to photo, video, audio, file and device server objects that the singleton constructor
 * creates once. Detail, browse and metadata requests run on a cached pool, so several can overlap.
 * Thumbnail, file-list and delete requests share one single-thread executor, so they run one at a
 * time in arrival order. A static interrupt flag, set by "cancel_all", stops the thumbnail and
 * file loops between items, and incoming transfers are passed straight to the file server.
 */
package com.obtazo.android.kwiksync.server;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.entity.AudioDetailInfo;
import com.obtazo.android.kwiksync.entity.FileInfo;
import com.obtazo.android.kwiksync.entity.MediaType;
import com.obtazo.android.kwiksync.entity.MimeType;
import com.obtazo.android.kwiksync.entity.PhotoDetailInfo;
import com.obtazo.android.kwiksync.entity.VideoDetailInfo;
import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;
import com.obtazo.android.kwiksync.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiSyncServer {
    static final String LOG_TAG = WifiSyncServer.class.getSimpleName();
    private static WifiSyncServer instance = null;
    private static String BROWSER_FILES_INFO_LIST_FILENAME = "device_file_infos.mediasync";

    private PhotoServer mPhotoServer;
    private VideoServer mVideoServer;
    private AudioServer mAudioServer;
    private FileServer mFileServer;
    private DeviceServer mDeviceServer;

	/**
	 * Keys shared by requests and replies: "ret" names the command a reply answers, and "code"
	 * carries the ordinal of a result code.
	 */
	private final String JSON_ID       = "id";
	private final String JSON_MEDIA_TYPE        = "type";
	private final String JSON_PATH     = "path";
	private final String JSON_RETURN   = "ret";
	private final String JSON_RESULT   = "result";
	private final String JSON_CODE     = "code";
	private final String JSON_IS_DELETED   = "isDeleted";
    private final String JSON_CMD_DELETE      = "delete";
    
    /**
     * Request kinds for background work. The ordinal of each constant is stored in the task bundle
     * under "type" and compared again in doInBackground, all within this process.
     */
    enum InterfaceName {
    	DetailInfo,
    	Browse,
    	ThumbnailList,
    	FileList,
        Metadata,
        Delete,
    }

    /**
     * The cached pool lets read-only queries run in parallel. The single executor makes thumbnail,
     * file and delete jobs start transfers in request order, and only one of those loops watches
     * the interrupt flag at a time.
     */
    private final ExecutorService mCachedExecutor = Executors.newCachedThreadPool();
    private final ExecutorService mSingleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shared by the sending loops: "cancel_all" sets it, each loop clears it on entry and in
     * finally, and each loop checks it before every item. A cancel that arrives before a loop
     * starts therefore has no effect on that loop.
     */
    private static AtomicBoolean mInterruptFlag = new AtomicBoolean(false);
    
    private WifiSyncServer()
    {
    	Executors.newFixedThreadPool(10);
    	mFileServer = new FileServer();
    	mPhotoServer = new PhotoServer();
    	mVideoServer = new VideoServer();
    	mAudioServer = new AudioServer();
    	mDeviceServer = new DeviceServer();
    }
    
    
    /**
     * Creates the instance on the first call; every later call returns the same object with the
     * same executors and servers.
     */
    public static WifiSyncServer getInstance()
    {
    	if (instance == null)
    	{
    		instance = new WifiSyncServer();
    	}
    	
    	return instance;
    }

    /**
     * Both executors stop taking new tasks, but queued tasks still run. After this,
     * executeOnExecutor on a pooled command throws RejectedExecutionException.
     */
    public void shutDownExecutorService(){
        mCachedExecutor.shutdown();
        mSingleExecutor.shutdown();
    }


	/**
	 * Malformed text is reported as ERROR_REQUEST_MESSAGE, and the raw message is attached. The
	 * boolean comes from dispatchMessage and is true only for "disconnect".
	 */
	public boolean handleMessage(Context ctx, String msg) throws WifiSyncException, ABClientException, JSONException
	{
		JSONObject request;
		try {
			request = new JSONObject(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_REQUEST_MESSAGE, "Format Json Fail:"+msg, e);
		}
		
		return dispatchMessage(ctx, request);
	}
	
	/**
	 * A missing "cmd" becomes "" and ends up in the unhandled branch. Each pooled command gets a
	 * fresh task and a Bundle that holds the request as a string plus an interface ordinal. Only
	 * "disconnect" returns true; every other command returns false, even while its work is still
	 * running.
	 */
	private boolean dispatchMessage(Context ctx, JSONObject request) throws WifiSyncException, ABClientException, JSONException
	{
		String cmd = request.optString("cmd", "");
		WifiSyncAsyncTask task = new WifiSyncAsyncTask(ctx);
		Bundle bundle = new Bundle();

        Log.i(LOG_TAG, request.toString());
		
		if (cmd.equals("info"))
		{
            // A peer whose version is missing or below the supported capability version gets disconnected.
            double pcClientVersion = 0.0d;
            // Parsed as a double, so "2.1" becomes 2.1. If the version does not parse,
            // handleInCapabilityABDevice throws, and the comparison below is never reached.
            String versionStr = request.optString("version","");
            try {
                pcClientVersion = Double.parseDouble(versionStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();

                handleInCapabilityABDevice(ctx,request);
            }

            // A version equal to the capability version counts as capable, and the device info is
            // sent synchronously on the caller's thread.
            if (pcClientVersion >= WifiSyncApplication.getInstance().getABClientCapabilityVersion()) {
                getDeviceInfo(ctx);
            } else {
                handleInCapabilityABDevice(ctx,request);
            }

		}
		else if (cmd.equals("detail_info"))
		{
			bundle.putString("json", request.toString());
			bundle.putInt("type", InterfaceName.DetailInfo.ordinal());
			task.executeOnExecutor(mCachedExecutor, bundle);
		}
		else if (cmd.equals("browse"))
		{
			bundle.putString("json", request.toString());
			bundle.putInt("type", InterfaceName.Browse.ordinal());
			task.executeOnExecutor(mCachedExecutor, bundle);
		}
		else if (cmd.equals("thumbnail_list"))
		{
			bundle.putString("json", request.toString());
			bundle.putInt("type", InterfaceName.ThumbnailList.ordinal());
			// Thumbnails go through the single executor, so two thumbnail requests never
			// interleave their transfers.
			task.executeOnExecutor(mSingleExecutor, bundle);
		}
		else if (cmd.equals("file_list"))
		{
			bundle.putString("json", request.toString());
			bundle.putInt("type", InterfaceName.FileList.ordinal());
			task.executeOnExecutor(mSingleExecutor, bundle);
		}
		else if (cmd.equals("metadata"))
		{
			bundle.putString("json", request.toString());
			bundle.putInt("type", InterfaceName.Metadata.ordinal());
			task.executeOnExecutor(mCachedExecutor, bundle);
		}
		else if (cmd.equals("cancel_all"))
		{
			// Only raises the flag and returns false at once; the running loop notices it before
			// its next item.
			interruptProcess(ctx,request);
		}
		else if (cmd.equals("disconnect"))
		{
			return disconnect(ctx, request);
		}
        else if (cmd.equals(JSON_CMD_DELETE))
        {
            bundle.putString("json", request.toString());
            bundle.putInt("type", InterfaceName.Delete.ordinal());
            task.executeOnExecutor(mSingleExecutor, bundle);
        }
		else 
		{
            Log.d(LOG_TAG, "Unhandled Command"+cmd);
		}
		
		return false;
	}
	
	/**
	 * Compares the type to the MediaType names case-insensitively. Only photo, video and audio map
	 * to a server; any other value, such as the photo-and-video or all types, throws
	 * IllegalArgumentException. That exception is not among the three exception types
	 * doInBackground catches.
	 */
	private MediaServer getMediaServer(String type) {
		MediaServer server = null;
		if (type.toLowerCase().equals(MediaType.PHOTO.toString().toLowerCase())) {
			server = mPhotoServer;
		} else if (type.toLowerCase().equals(MediaType.VIDEO.toString().toLowerCase())) {
			server = mVideoServer;
		} else if (type.toLowerCase().equals(MediaType.AUDIO.toString().toLowerCase())) {
			server = mAudioServer;
		}
		if (server == null) {
			throw new IllegalArgumentException();
		}
		return server;
	}

	private void interruptProcess(Context ctx, JSONObject request)
	{
        mInterruptFlag.set(true);
	}
	
	/**
	 * Needs a non-empty "path" array and a type. Unlike getMediaServer, the type must match the
	 * lower-cased MediaType name exactly, so "Photo" matches no branch and nothing is sent.
	 */
	private void getFileMetadataByPath(Context ctx, JSONObject request) throws WifiSyncException, JSONException, ABClientException
	{
		JSONArray jsonArray = request.optJSONArray(JSON_PATH);
		String type = request.optString(JSON_MEDIA_TYPE, "");
		if (jsonArray == null || jsonArray.length() == 0 || type.equals("")) {
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ARGUMENTS);
		}
		
		// optLong returns 0 when "id" is absent. The value is not checked here and is only echoed
		// in the reply.
		long id = request.optLong(JSON_ID);
		
		if (type.equals(MediaType.PHOTO.toString().toLowerCase()))
		{
			ArrayList<PhotoDetailInfo> detailInfo = new ArrayList<PhotoDetailInfo>();

			detailInfo.addAll(mPhotoServer.getPhotoDetailInfoByPath(ctx, jsonArray));
			sendMediaMetadata(detailInfo, type, id);
		}
		else if (type.equals(MediaType.VIDEO.toString().toLowerCase()))
		{
			ArrayList<VideoDetailInfo> detailInfo = new ArrayList<VideoDetailInfo>();

			detailInfo.addAll(mVideoServer.getVideoDetailInfoByPath(ctx, jsonArray));
			sendMediaMetadata(detailInfo, type, id);
		}
		else if (type.equals(MediaType.AUDIO.toString().toLowerCase()))
		{
			ArrayList<AudioDetailInfo> detailInfo = new ArrayList<AudioDetailInfo>();

			detailInfo.addAll(mAudioServer.getAudioDetailInfoByPath(ctx, jsonArray));
			sendMediaMetadata(detailInfo, type, id);
		}
	}
	
	/**
	 * Converts each entry with its type's Parse and puts the array under "photos", "videos" or
	 * "audios". The result is wrapped with ret "metadata", the request id and an OK code, then
	 * sent as a metadata transfer. The casts rely on the caller passing a list that matches the
	 * type.
	 */
	private void sendMediaMetadata(ArrayList<?> detailInfo, String type, long id) throws WifiSyncException, JSONException, ABClientException
	{
        JSONObject jsonObject = new JSONObject();
        JSONObject items = new JSONObject();
        JSONArray array = new JSONArray();
        
        for (int i = 0; i < detailInfo.size(); i++) {
            if (type.equals(MediaType.PHOTO.toString().toLowerCase()))
            {
            	array.put(PhotoDetailInfo.Parse((PhotoDetailInfo) detailInfo.get(i)));			
            } 
            else if (type.equals(MediaType.VIDEO.toString().toLowerCase()))
            {
            	array.put(VideoDetailInfo.Parse((VideoDetailInfo) detailInfo.get(i)));		
            }
            else if (type.equals(MediaType.AUDIO.toString().toLowerCase()))
            {
            	array.put(AudioDetailInfo.Parse((AudioDetailInfo) detailInfo.get(i)));		
            }
        }
        
		if (type.equals(MediaType.PHOTO.toString().toLowerCase())){
			items.put("photos", array);
		}
		else if (type.equals(MediaType.VIDEO.toString().toLowerCase())){
			items.put("videos", array);
		}
		else if (type.equals(MediaType.AUDIO.toString().toLowerCase())){
			items.put("audios", array);
		}

		
        jsonObject.put(JSON_RETURN, "metadata");
        jsonObject.put(JSON_ID, id);
        jsonObject.put(JSON_CODE, WifiSyncServerResultCode.RESULT_OK.ordinal());
        jsonObject.put("items", items);	
        
		// The declared size is the byte length of the encoded text, not its character count; "é"
		// counts as 2 bytes in UTF-8.
		JSONObject jsonPara = MimeType.Parse(MimeType.metadata, null, jsonObject.toString().getBytes().length, null);
		Log.d(LOG_TAG, "MetaData: "+jsonObject.toString());
		WifiSyncApplication.getInstance().getClient().StartTransfer(jsonObject.toString().getBytes(), jsonPara.toString());
	}
	
	/**
	 * Sends each listed file as its own transfer. Paths that do not exist, or that resolve inside
	 * this app's data directory, are skipped without any reply.
	 */
	private void sendFileList(Context ctx, JSONObject request) throws WifiSyncException, JSONException, ABClientException
	{
		JSONArray jsonArray = request.optJSONArray(JSON_PATH);
		String type = request.optString(JSON_MEDIA_TYPE, "");
		if (jsonArray == null || jsonArray.length() == 0 || type.equals("")) {
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ARGUMENTS);
		}
		mInterruptFlag.set(false);
		
		
		try {
			for(int i=0;i<jsonArray.length();i++)
			{
				if (mInterruptFlag.get()) {
					break;
				}
				String path = jsonArray.getString(i);
				File file = new File(path);
				
				if (true == file.exists() && !isPrivatePath(ctx, file))
				{
					// The size is the file length at this moment, and the name is taken from the
					// path.
					JSONObject parameters = MimeType.Parse(MimeType.file, path, file.length(), FileUtil.getName(path));
					WifiSyncApplication.getInstance().getClient().StartTransfer(path, parameters.toString());
				}	
			}
		} finally {
			mInterruptFlag.set(false);
		}

	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the check. With a dataDir of
	 * "/data/user/0/pkg", both "/data/user/0/pkg" and "/data/user/0/pkg/f" match, while
	 * "/data/user/0/pkg2/f" does not, because of the separator. An IOException counts as private,
	 * so that file is skipped.
	 */
	private boolean isPrivatePath(Context ctx, File file)
	{
		try {
			String dataDir = new File(ctx.getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * Sends one thumbnail transfer per path, so the peer gets exactly one reply for each requested
	 * path until a cancel or an error. Any exception ends the remaining paths; it is printed and
	 * not rethrown.
	 */
	private void sendThumbnailList(Context ctx, JSONObject request) throws WifiSyncException, ABClientException, JSONException
	{
		JSONArray jsonArray = request.optJSONArray(JSON_PATH);
		String type = request.optString(JSON_MEDIA_TYPE, "");
		if (jsonArray == null || jsonArray.length() == 0 || type.equals("")) {
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ARGUMENTS);
		}
		mInterruptFlag.set(false);
		
		Log.d(LOG_TAG, String.format("sendThumbnailList path list => %s" , jsonArray.toString()));


		try {
			for(int i=0;i<jsonArray.length();i++)
			{
				if (mInterruptFlag.get()) {
					break;
				}
				String path = jsonArray.getString(i);
				
				byte[] thumbData = null;

				// Photo must match exactly, while video and audio only need to match as a prefix
				// of the type.
				if (type.equals(MediaType.PHOTO.toString().toLowerCase())) {
					thumbData = mPhotoServer.getThumbnailByFilePath(ctx, path);
				} else if (type.startsWith(MediaType.VIDEO.toString().toLowerCase())) {
					thumbData = mVideoServer.getThumbnailByFilePath(ctx, path);
				} else if (type.startsWith(MediaType.AUDIO.toString().toLowerCase())) {
					thumbData = mAudioServer.getThumbnailByFilePath(ctx, path);
				}
				
				boolean isEmpty = false;
				if (thumbData == null) {
					isEmpty = true;
				}
				// A missing thumbnail is still sent, as a zero-length payload with the isEmpty
				// flag set, so the peer can tell "no thumbnail" from "not yet sent".
				if (isEmpty) {
					thumbData = "".getBytes();
				}
				
				JSONObject parameters = MimeType.Parse(MimeType.thumbnail, path, thumbData.length, FileUtil.getName(path), isEmpty);
				WifiSyncApplication.getInstance().getClient().StartTransfer(thumbData, parameters.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mInterruptFlag.set(false);
		}
	}
	
	/**
	 * Requires a non-zero id, a type and a "filter" object. A missing filter makes getJSONObject
	 * throw JSONException, which the task only logs. For the combined types, one browse message
	 * goes out per media collection, each filtered separately.
	 */
	private void getFileInfoList(Context ctx, JSONObject request) throws WifiSyncException, JSONException, ABClientException
	{	
		long id = request.optLong(JSON_ID, 0);
		if (id == 0) {
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ID);
		}
		String type = request.optString(JSON_MEDIA_TYPE, "");
		if (type.equals("")) {
			throw new WifiSyncException(WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ARGUMENTS);
		}
		JSONObject jsonFilter = request.getJSONObject("filter");
		// Parse is called on a throwaway instance and returns a new, filled filter.
		BrowseFilter filter = new BrowseFilter().Parse(jsonFilter);
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		
		if (type.equals(MediaType.PHOTO.toString().toLowerCase()))
		{
			Uri filepath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			list.addAll(mPhotoServer.getDeviceMediaFileInfo(ctx,filepath));
			sendFileInfoList(list, filter, type);
		}
		else if (type.equals(MediaType.VIDEO.toString().toLowerCase()))
		{
			Uri filepath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			list.addAll(mVideoServer.getDeviceMediaFileInfo(ctx,filepath));
			sendFileInfoList(list, filter, type);			
		}
		else if (type.equals(MediaType.AUDIO.toString().toLowerCase()))
		{
			Uri filepath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			list.addAll(mAudioServer.getDeviceMediaFileInfo(ctx,filepath));
			sendFileInfoList(list, filter, type);					
		}
		else if (type.equals(MediaType.PHOTO_AND_VIDEO.toString().toLowerCase()))
		{
			Uri filepath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			list.addAll(mPhotoServer.getDeviceMediaFileInfo(ctx,filepath));
			sendFileInfoList(list, filter, type);
			
			// Cleared so the next collection's message does not repeat the entries already sent.
			list.clear();
			
			filepath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			list.addAll(mVideoServer.getDeviceMediaFileInfo(ctx,filepath));
			sendFileInfoList(list, filter, type);					
		}
		else if (type.equals(MediaType.ALL.toString().toLowerCase()))
		{
			Uri filepath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			list.addAll(mPhotoServer.getDeviceMediaFileInfo(ctx,filepath));
			sendFileInfoList(list, filter, type);
			
			list.clear();
			
			filepath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			list.addAll(mVideoServer.getDeviceMediaFileInfo(ctx,filepath));
			sendFileInfoList(list, filter, type);					
			
			list.clear();
			
			filepath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			list.addAll(mAudioServer.getDeviceMediaFileInfo(ctx,filepath));
			sendFileInfoList(list, filter, type);				
		}
	}


    /**
     * Deletes each non-empty path through the server for the type, then replies with one {path,
     * isDeleted} object per path. Results are kept in a HashMap, so a duplicate path leaves a
     * single entry holding its last result, and the result order does not follow the request
     * order.
     */
    private void delete(Context ctx, JSONObject request) throws WifiSyncException, JSONException, ABClientException {
        int id = request.optInt(JSON_ID, 0);
        if (id == 0) {
            throw new WifiSyncException(WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ID);
        }

        String type = request.optString(JSON_MEDIA_TYPE, "");
        if(TextUtils.isEmpty(type)){
            throw new WifiSyncException(WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ARGUMENTS);
        }

        JSONObject resultJSONObject = new JSONObject();
        JSONArray pathArray = request.getJSONArray(JSON_PATH);
        MediaServer mediaServer = getMediaServer(type);
        Map<String,Boolean> deleteResult =  new HashMap<String,Boolean>();
        int len = pathArray.length();
        for (int i=0;i<len;i++){
            // Non-string entries are turned into text; a number 5 becomes the path "5".
            String path = pathArray.get(i).toString();
            if(!TextUtils.isEmpty(path)){
                boolean isDeleted = mediaServer.delete(ctx, path);
                deleteResult.put(path, isDeleted);
            }
        }

        resultJSONObject.put(JSON_ID, id);
        resultJSONObject.put(JSON_RETURN, JSON_CMD_DELETE);
        resultJSONObject.put(JSON_CODE,WifiSyncServerResultCode.RESULT_OK.ordinal());
        resultJSONObject.put(JSON_MEDIA_TYPE, type);

        JSONArray jSONArray = new JSONArray();
        for (Map.Entry<String, Boolean> entry : deleteResult.entrySet()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_PATH, entry.getKey());
            jsonObject.put(JSON_IS_DELETED,entry.getValue());
            jSONArray.put(jsonObject);
        }
        resultJSONObject.put(JSON_RESULT, jSONArray);

        // This reply is addressed with the request id, whereas the info and detail replies use the
        // server's id.
        WifiSyncApplication.getInstance().getClient().SendText(id, resultJSONObject.toString());

    }
	
	/**
	 * Builds a "browse" reply holding only the entries the filter accepts. The items array may be
	 * empty, and an empty reply is still sent. The type string is written into every item.
	 */
	private void sendFileInfoList(ArrayList<FileInfo> list, BrowseFilter filter, String fileStream) throws JSONException, ABClientException, WifiSyncException
	{
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put(JSON_RETURN, "browse");
			jsonObject.put(JSON_CODE, WifiSyncServerResultCode.RESULT_OK.ordinal());
			JSONArray array = new JSONArray();
			
			for (FileInfo info:list) {
				if (filter.filter(info)) {
					array.put(FileInfo.Parse(info.getId(), info.getFileName(), info.getFilePath(), info.getSize(), info.getMimeType(),fileStream));
				}
			}
			
			
			jsonObject.put("items", array);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		
		JSONObject jsonFileList = MimeType.Parse(MimeType.browse, null, jsonObject.toString().getBytes().length, null);
		WifiSyncApplication.getInstance().getClient().StartTransfer(jsonObject.toString().getBytes(), jsonFileList.toString());
	}
	
	
	/**
	 * When no server is set, nothing is sent and no error is raised.
	 */
	private void getDeviceInfo(Context ctx) throws ABClientException, JSONException
	{
        if (WifiSyncApplication.getInstance().server != null){
		    WifiSyncApplication.getInstance().getClient().SendText(WifiSyncApplication.getInstance().server.getABServerInfo().getId(), mDeviceServer.getDeviceInfo(ctx));
        }
	}

    /**
     * Sends the disconnect message before closing the link, so it goes out while the connection is
     * still up. It then clears the stored last host, disconnects the client if there is one, and
     * throws ERROR_INCAPABILITY_SERVER so the caller of handleMessage sees the failure.
     */
    private void handleInCapabilityABDevice(Context context, JSONObject jsonObject) throws ABClientException, WifiSyncException {
        sendDisconnectMsg();
        WifiSyncApplication.getInstance().getSetting().setmLastConnectHost("");
        if(WifiSyncApplication.getInstance().getClient()!=null)
        {
            WifiSyncApplication.getInstance().getClient().Disconnect();
        }
        throw new WifiSyncException(WifiSyncServerResultCode.ERROR_INCAPABILITY_SERVER);
    }
	
	/**
	 * Gathers storage capacity and per-media count and size pairs, then sends one "detail_info"
	 * reply. The storage array has a single element marked "external". The reply is sent only when
	 * a server is set.
	 */
	private void getDeviceDetailInfo(Context ctx) throws ABClientException, JSONException
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

		Pair<Long, Long> storage = mDeviceServer.getDeviceCapacity(ctx, stat);
		Pair<Long, Long> photo = mPhotoServer.getNumberAndSize(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Pair<Long, Long> video = mVideoServer.getNumberAndSize(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		Pair<Long, Long> audio = mAudioServer.getNumberAndSize(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put(JSON_RETURN, "detail_info");
			jsonObject.put(JSON_CODE, WifiSyncServerResultCode.RESULT_OK.ordinal());
			JSONArray array = new JSONArray();
			
			JSONObject jsonStorage = new JSONObject();
			// From the key names, the first value of each pair is a total or count and the second
			// is free space or size.
			jsonStorage.put("fullCapacity", storage.first);
			jsonStorage.put("emptyCapacity", storage.second);
			jsonStorage.put("photo_number", photo.first);
			jsonStorage.put("photo_size", photo.second);
			jsonStorage.put("video_number", video.first);
			jsonStorage.put("video_size", video.second);
			jsonStorage.put("audio_number", audio.first);
			jsonStorage.put("audio_size", audio.second);
			jsonStorage.put("storage", "external");					
			array.put(jsonStorage);
			
			jsonObject.put("storage", array);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		
		if (WifiSyncApplication.getInstance().server != null){
		    WifiSyncApplication.getInstance().getClient().SendText(WifiSyncApplication.getInstance().server.getABServerInfo().getId(), jsonObject.toString());
        }
	}
	
	
	/**
	 * The file server creates the target file for the transfer, which is identified by the server
	 * and transfer ids.
	 */
	public void handleTransferRequest(Context ctx, int serverId, int transferId, String tag, String parameters, long totalSize) throws WifiSyncException {
        mFileServer.createFile(ctx, serverId, transferId, tag, parameters, totalSize);
		return;
	}
	
	/**
	 * Passes each incoming chunk, with its offset and length, to the file server for the same
	 * transfer.
	 */
	public void handleTransferData(Context ctx, int serverId, int transferId, long offset, int length, byte[] data) throws WifiSyncException {
        mFileServer.copyData2File(ctx, serverId, transferId,offset,length,data);
		return;
	}
	
	/**
	 * A JSON or client failure is printed and not thrown, so callers such as
	 * handleInCapabilityABDevice keep going.
	 */
	public void sendDisconnectMsg(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd","disconnect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (WifiSyncApplication.getInstance().server != null) {
            try {
                WifiSyncApplication.getInstance().getClient().SendText(WifiSyncApplication.getInstance().server.getABServerInfo().getId(), jsonObject.toString());
            } catch (ABClientException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Does no cleanup of its own; its true result is what dispatchMessage returns for
	 * "disconnect".
	 */
	private boolean disconnect(Context ctx, JSONObject request)
	{
		return true;
	}
	
	/**
	 * Describes a browse request: size bounds where 0 means unbounded, and path lists that are
	 * matched as substrings.
	 */
	class BrowseFilter
	{
		String[] mIncludePath = null;
		String[] mExceptPath = null;
		long mMinSize;
		long mMaxSize;
		
		BrowseFilter Parse(JSONObject json)
		{
			BrowseFilter filter = new BrowseFilter();
			filter.mMaxSize = json.optLong("max_size", 0);
			filter.mMinSize = json.optLong("min_size", 0);
			
			{
				JSONArray exceptArray = json.optJSONArray("except_path");
				
				if (exceptArray != null && exceptArray.length() > 0)
				{
					filter.mExceptPath = new String[exceptArray.length()];
					for(int i=0;i<exceptArray.length();i++)
					{
						// A null entry becomes "", and every path contains "", so as an except
						// entry it rejects every file and as an include entry it accepts every
						// file.
						filter.mExceptPath[i] = exceptArray.optString(i, "");
					}
				}
				
				JSONArray includeArray = json.optJSONArray("include_path");
				
				if (includeArray != null && includeArray.length() > 0)
				{
					filter.mIncludePath = new String[includeArray.length()];
					for(int i=0;i<includeArray.length();i++)
					{
						filter.mIncludePath[i] = includeArray.optString(i, "");
					}
				}
			}
			
			return filter;
		}
		
		/**
		 * The checks run in this order: minimum size, maximum size, except paths, include paths.
		 * With min 100, except "/cache/" and include "/DCIM/", a 50-byte file fails,
		 * "/sdcard/DCIM/a.jpg" of 200 bytes passes, and "/sdcard/DCIM/cache/b.jpg" fails even
		 * though it contains "/DCIM/".
		 */
		boolean filter(FileInfo info)
		{
			if (mMinSize != 0)
			{
				if (info.getSize() < mMinSize) {
					return false;
				}
			}
			
			if (mMaxSize != 0)
			{
				if (info.getSize() > mMaxSize) {
					return false;
				}
			}
			
			if (mExceptPath != null)
			{	
				for (String expectPath:mExceptPath)
				{
					if (info.getFilePath().contains(expectPath)) {
						return false;
					}
				}
			}
			
			if (mIncludePath != null)
			{	
				for (String includePath:mIncludePath)
				{
					if (info.getFilePath().contains(includePath)) {
						return true;
					}
				}
				
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Runs one queued request off the calling thread, using the context it was given, and returns
	 * nothing to a UI callback.
	 */
	class WifiSyncAsyncTask extends AsyncTask<Bundle, Void, Void>
	{
		Context mCtx;
		WifiSyncAsyncTask(Context ctx)
		{
			mCtx = ctx;
		}
		
		@Override
		protected Void doInBackground(Bundle... bundles) {
			int type = bundles[0].getInt("type");
			
			try {
				// The request is parsed again here because the Bundle carries it only as a string.
				JSONObject json = new JSONObject(bundles[0].getString("json"));
				if (type == InterfaceName.DetailInfo.ordinal())
				{
					// The request body is ignored for detail info; the reply is built from device
					// state alone.
					getDeviceDetailInfo(mCtx);
				}
				else if (type == InterfaceName.Browse.ordinal())
				{
					getFileInfoList(mCtx, json);
				}
				else if (type == InterfaceName.ThumbnailList.ordinal())
				{
					sendThumbnailList(mCtx, json);
				}
				else if (type == InterfaceName.FileList.ordinal())
				{
					sendFileList(mCtx, json);
				}
                else if (type == InterfaceName.Metadata.ordinal())
                {
                    getFileMetadataByPath(mCtx, json);
                }
                else if(type == InterfaceName.Delete.ordinal()) {
                    WifiSyncServer.this.delete(mCtx,json);
                }
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.toString());
			} catch (ABClientException e) {
				Log.e(LOG_TAG, e.toString());
			} catch (WifiSyncException e) {
				Log.e(LOG_TAG, e.toString());
			}
			
			return null;
		}
	}
}
