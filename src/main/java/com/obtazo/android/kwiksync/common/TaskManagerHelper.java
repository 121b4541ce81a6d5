/*
 * Keeps one process-wide helper that creates and initializes the native task handler and gives it
 * a callback listener that does the Android-side work: HTTP calls through a shared OkHttp client,
 * file hashing, writes into the sorted-view folder, upload hand-off, and recursive folder scans
 * that feed file items to the task executor. Scanned files are sorted into media types using
 * extension lists loaded once at construction. Status callbacks from the handler are passed on to
 * every registered ITaskStateChanged listener. The instance is built eagerly when the class loads,
 * so the SSDP server must already be able to report the local device id by then.
 */
package com.obtazo.android.kwiksync.common;

import android.text.TextUtils;

import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.entity.MetaDataInfo;
import com.obtazo.android.kwiksync.nativeLayer.CHashHelper;
import com.obtazo.android.kwiksync.nativeLayer.CTaskExecutor;
import com.obtazo.android.kwiksync.nativeLayer.CTaskHandler;
import com.obtazo.android.kwiksync.nativeLayer.CUtility;
import com.obtazo.android.kwiksync.nativeLayer.Interface.ITaskExecutorCallbackListener;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;
import com.obtazo.android.kwiksync.nativeLayer.model.CStatus;
import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;
import com.obtazo.android.kwiksync.nativeLayer.model.StatusExtension;
import com.obtazo.android.kwiksync.utils.MetaDataHelper;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;

public class TaskManagerHelper{

	private static Logger Log4j = Logger.getLogger(TaskManagerHelper.class);
	/**
	 * Upper bound on each read while hashing: 3 MiB (3 × 1024 × 1024 bytes), so large files are
	 * fed to the hash in chunks instead of being loaded whole.
	 */
	private static int MAX_BUFFER = 3145728;
    /**
     * One client is shared by every HTTP callback, so all requests use the same 15-second connect,
     * read and write timeouts.
     */
    private static final OkHttpClient mClient = new OkHttpClient().newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();		
	CTaskHandler mHandler;
	private List<String> listPhotoExtension;
	private List<String> listVideoExtension;
	private List<String> listMusicExtension;
	private List<String> listDocumentExtension;
	private List<String> listOtherExtension;	
	private List<ITaskStateChanged> listStateChangeListener;
    /**
     * Static fields are set in declaration order, so Log4j, MAX_BUFFER and mClient already hold
     * values when this constructor runs.
     */
    private static TaskManagerHelper s_inst = new TaskManagerHelper();

    public static TaskManagerHelper getInst()
    {
        return s_inst;
    }
    
    private TaskManagerHelper()
    {
    	listStateChangeListener = new ArrayList<ITaskStateChanged>();
    	initData();
    }
    
    private void initData() 
    {   	
    	listPhotoExtension = CUtility.getMediaExts(CEnumObject.MediaType.Image);
    	listVideoExtension = CUtility.getMediaExts(CEnumObject.MediaType.Video);
    	listMusicExtension= CUtility.getMediaExts(CEnumObject.MediaType.Audio);	
    	listDocumentExtension = CUtility.getMediaExts(CEnumObject.MediaType.Document);
    	listOtherExtension = CUtility.getMediaExts(CEnumObject.MediaType.Other);
    	
    	// callbackListener is an instance field initializer, so it is already assigned before the
    	// constructor body reaches this point and the handler receives a non-null listener.
    	mHandler = new CTaskHandler(CEnumObject.COTType.Andriod_DriveSpan, SSDPSerever.getInstance().getLocalDeviceId(), callbackListener);
    	mHandler.init();
    }
    
    ITaskExecutorCallbackListener callbackListener = new ITaskExecutorCallbackListener() {
		
        @Override
        public int onCopyCallback(String srcPath, String destPath, long taskId) {
            return 0;
        }

        // Codes 0 to 3 map to GET, POST, PUT and DELETE; any other code returns the preset 400
        // without sending a request. A thrown exception yields status -1 with the exception
        // message as the body.
        @Override
        public HttpResult onHttpCallback(String url, int httpMethod, String header, String body) {

            HttpResult httpResult = new HttpResult();
            httpResult.HttpStatusCode = HttpURLConnection.HTTP_BAD_REQUEST;
            try {
            	Map<String, String> headers = CommonUtility.getHeaders(header);
            	Headers.Builder headerBuilder = new Headers.Builder();
            	if(!headers.isEmpty()) {
            		Iterator<Entry<String, String>> iterator = headers.entrySet().iterator();
        			while(iterator.hasNext()) {
        				Entry<String, String> entry = iterator.next();
            			headerBuilder.add(entry.getKey(), entry.getValue());
            		}
            	}
            	
            	// The native side sends JSON unless its headers name another type; GET builds this
            	// body too but never attaches it.
            	String contenttype = "application/json; charset=utf-8";
            	if(headers.containsKey("Content-Type")) {
            		contenttype = headers.get("Content-Type");
            	}
            	RequestBody httpBody = RequestBody.create(MediaType.parse(contenttype), body);
                Request.Builder requestBuilder = null;
                switch (httpMethod){
					case 0:
						requestBuilder = new Request.Builder().headers(headerBuilder.build()).url(url).get();
						break;
					case 1:
						requestBuilder = new Request.Builder().headers(headerBuilder.build()).url(url).post(httpBody);
						break;
					case 2:
						requestBuilder = new Request.Builder().headers(headerBuilder.build()).url(url).put(httpBody);
						break;
					case 3:
						requestBuilder = new Request.Builder().headers(headerBuilder.build()).url(url).delete(httpBody);
						break;
					default:
						break;
				}

				if(requestBuilder == null){
					return httpResult;
				}
                Request request = requestBuilder.build();

                // Runs synchronously on the calling thread and blocks until the response body has
                // been read in full.
                Response response = mClient.newCall(request).execute();
                HttpResult responseResult = new HttpResult();
                responseResult.HttpStatusCode = response.code();
                responseResult.ResponseBody = response.body().string();
                response.close();
                return responseResult;

            }catch(Exception ex){
            	httpResult.HttpStatusCode = -1;
            	httpResult.ResponseBody = ex.getMessage();
            	return httpResult;
            }
        }

        @Override
        public void onLogCallback(String text) {

            Log4j.debug("[onLogCallback] ->【" + text + "】");
        }

        @Override
        public void onStatusCallback(CStatus state, StatusExtension tag) {

        	notifyStateChanged(state, tag);
        }

        // The counter is reset at the start of each scan, so it counts only files accepted during
        // this call. The method returns 0 whether or not the path existed or any file was added.
        @Override
        public int onScanCallback(String path, long taskId) {

        	mScannedFileCount = 0;
            // below are custom scan implementation for android
            if(! TextUtils.isEmpty(path) ){

                File parentFolder = new File(path);
                if(parentFolder.exists()) {
                    scanAllFiles(parentFolder, taskId);
                }
            }
            return 0;
        }

        @Override
        public HttpResult onUploadCallback(String url, String header, String filePathName, long offset, long read){
        	Log4j.debug(String.format(Locale.US, "[onUploadCallback received] url = %s, header = %s, srcPath - %s, offset = %d, length = %d",
                    url, header, filePathName, offset, read));

            HttpResult httpResult = CallbackHandler.upload(null, url, header, filePathName, offset, read);
            Log4j.debug("[onUploadCallback end] httpResult: " + httpResult.toString());
            return httpResult;
        }

        @Override
        public HttpResult onDownloadCallback(String url, String header, String targetPath, long pos, long length){
        	
        	HttpResult httpResult = new HttpResult();
        	httpResult.HttpStatusCode = HttpURLConnection.HTTP_OK;
        	return httpResult;
        	
        }

        @Override
        public HttpResult onHashCallback(String filePathName, int hashTypeID) {

        	HttpResult httpResult = new HttpResult();
        	httpResult.HttpStatusCode = HttpURLConnection.HTTP_BAD_REQUEST;
        	try {
        		File file = new File(filePathName);
				if (!file.exists()) {
					// 404 means the file is missing. Other failures leave
					// the preset 400.
					httpResult.HttpStatusCode = HttpURLConnection.HTTP_NOT_FOUND;
					return httpResult;
				}

				
				// The native hash type is chosen from the numeric id passed in; init must come
				// before put, and uninit is called on both the success and the read-failure path.
				CHashHelper hashHelper = new CHashHelper(CEnumObject.HashType.from(hashTypeID));
				hashHelper.init();
				try {
					long fileTotalLen = file.length();
					FileInputStream inputStream = new FileInputStream(file);
					try {
						long pos = 0;
						while (pos < fileTotalLen) {
							int len = Math.min(inputStream.available(), MAX_BUFFER);
							byte[] buffer = new byte[len];
							inputStream.read(buffer);
							// A false from put ends the loop early; getHash is still called
							// afterwards.
							if (!hashHelper.put(buffer, len)) break;
							pos += len;
						}
					} finally {
						inputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					hashHelper.uninit();
					return httpResult;
				}
				
				httpResult.HttpStatusCode = HttpURLConnection.HTTP_OK;
				httpResult.ResponseBody = hashHelper.getHash();
				hashHelper.uninit();
			} catch (Exception e) {
			}
        	
            return httpResult;
        }

		@Override
		public int onLinkCallback(String srcPath, String destPath, long taskId) {
			return 0;
		}

        @Override
        public HttpResult onWriteCallback(String filePathName, String content) {

        	HttpResult httpResult = new HttpResult();
            boolean ok = false;
            
            // Only paths under the overview temp prefix are written; any other path gets 400 with
            // an empty body.
            if (filePathName.startsWith(CUtility.getOverviewTemp()))
            {
            	// For example, a temp prefix of "T" and a path of "T/data.json" become "<sorted
            	// view folder>/data.json".
            	filePathName = filePathName.replace(CUtility.getOverviewTemp(), FileUtility.getSortedViewFolder(WifiSyncApplication.getInstance().getApplicationContext()).getPath());

            	// An empty write to the overview page is served by copying the bundled
            	// overview.html from assets instead of writing an empty file.
            	if (filePathName.endsWith(CUtility.getOverviewPage()) && content.isEmpty())
            	{
            		if (FileUtility.copyFileFromAssets(WifiSyncApplication.getInstance().getApplicationContext(), "overview.html", filePathName))
            			ok = true;
            	}
            	else
            	{
            		File file = FileUtility.createNewFile(filePathName);
                	if (file != null)
                	{
                		if (FileUtility.writeToFile(content, file.getPath()))
                    		ok = true;
                	}
            	}

            	// The rewritten local path is returned so the caller learns where the file really
            	// went.
            	httpResult.ResponseBody = filePathName;
            }

            httpResult.HttpStatusCode = ok ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_BAD_REQUEST;
        	
            return httpResult;
        }
	};
	
	public CTaskHandler getTaskHandler()
	{
		return mHandler;
	}	
	
    /**
     * Files that are missing or unreadable are skipped without counting. The count goes up only
     * when the executor accepts the item.
     */
    private void checkFileInfo(File currentFile, long taskId) {
    	
    	if ((currentFile.exists()) && (currentFile.canRead())) {	
    		
			String type = "";
			long fileSize = 0L;
			String fileText = null;
			long timeStamp = 0L;

			fileSize = currentFile.length();
			timeStamp = currentFile.lastModified();
			fileText = currentFile.getAbsolutePath();

			String name = currentFile.getName();
			// The extension is the text after the last dot, lower-cased: "Song.MP3" gives "mp3",
			// while "notes" and "notes." give "", which falls through to Other.
			int i = name.lastIndexOf(".");
			if ((i < 0) || (name.endsWith(".")))
			{
				type = "";
			}
			else
			{
				type = name.substring(i + 1).toLowerCase();
			}

			CEnumObject.MediaType mediaType = getMediaType(type);
			CFileItem item = CFileItem.createFileItem("", fileText, timeStamp, fileSize, mediaType);
			if (mediaType == CEnumObject.MediaType.Audio)
			{
				// Music files take title, album, artist and genre from the metadata database when
				// a record exists; otherwise the item is left without them.
				MetaDataInfo info = MetaDataHelper.getMetaDataInfoFromDB(fileText); 
				if (info != null)
					item.setMusicInfo(info.getTitle(), info.getAlbum(), info.getArtist(), info.getGenre());
			}
			if (CTaskExecutor.addFileItem(taskId, item))
				mScannedFileCount++;
		}
    }
    
    /**
     * Compares without regard to case; a null or empty list never matches.
     */
    private boolean isExist(List<String> lstExtension, String strExtension)
    {
    	if ((lstExtension != null) && (lstExtension.size() > 0))
    	{
    		for (String str : lstExtension)
    		{
    			if (str.equalsIgnoreCase(strExtension))
    				return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Checks run in the order video, audio, image, document, so an extension that appears in more
     * than one list takes the first match. Anything unlisted is Other.
     */
    private CEnumObject.MediaType getMediaType(String strExtension)
    {
    	CEnumObject.MediaType mt = CEnumObject.MediaType.Other;
    	
		if (isExist(listVideoExtension, strExtension))
			mt = CEnumObject.MediaType.Video;
		else if (isExist(listMusicExtension, strExtension))
			mt = CEnumObject.MediaType.Audio;
		else if (isExist(listPhotoExtension, strExtension))
			mt = CEnumObject.MediaType.Image;
		else if (isExist(listDocumentExtension, strExtension))
			mt = CEnumObject.MediaType.Document;
		else if (isExist(listOtherExtension, strExtension))
		    mt = CEnumObject.MediaType.Other;
		else
		    mt = CEnumObject.MediaType.Other;
    	
    	return mt;    	
    }
    
    /**
     * Reset by onScanCallback and raised by checkFileInfo, so it reflects only the most recent
     * scan.
     */
    private int mScannedFileCount = 0;

    /**
     * Walks depth-first. Unreadable entries are skipped, and listFiles returning null (not a
     * folder, or an I/O error) adds nothing.
     */
    private void scanAllFiles(File parentFolder, long taskId) {

        File[] files = parentFolder.listFiles();
        if (files != null && files.length > 0) {
            for(File current: files){

                if (current.canRead()) {
                    if (current.isDirectory()) {
                        scanAllFiles(current, taskId);
                    } else if(current.isFile()) {
                    	checkFileInfo(current, taskId);
                    }
                }
            }
        }
    }

    /**
     * A listener that is already registered is not added again, so it is notified once per status
     * change.
     */
    public void addStateChangeListener(ITaskStateChanged newListener)
    {
    	if ((listStateChangeListener != null) && (!listStateChangeListener.contains(newListener)))
    		listStateChangeListener.add(newListener);
    }
    
    public void removeStateChangeListener(ITaskStateChanged oldListener)
    {
    	if ((listStateChangeListener != null) && (listStateChangeListener.contains(oldListener)))
    		listStateChangeListener.remove(oldListener);
    }
    
    /**
     * Runs on whatever thread the native handler uses for the status callback. Listeners must not
     * add or remove listeners from inside driveStateChanged, because this list is iterated
     * directly.
     */
    private void notifyStateChanged(CStatus nState, StatusExtension objExtension)
    {
    	if (listStateChangeListener != null)
    	{
    		for (ITaskStateChanged listener : listStateChangeListener)
    		{
    			listener.driveStateChanged(nState, objExtension);
    		}
    	}
    }


    public ITaskExecutorCallbackListener getCallbackListener(){
        return this.callbackListener;
    }
}
