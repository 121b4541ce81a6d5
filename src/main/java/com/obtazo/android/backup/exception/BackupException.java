/*
 * Base of all backup errors. Each carries a string resource id for a localized user message, plus
 * an optional slash-separated path telling where in the backup the error happened. Every
 * constructor runs prepareException, which logs the full stack trace when an OutOfMemoryError
 * appears anywhere in the cause chain. getExceptionText combines the message and the path for
 * display.
 */
package com.obtazo.android.backup.exception;

import android.content.Context;

import com.obtazo.android.backup.R;

import java.util.logging.Logger;

public class BackupException extends Exception {

	/**
	 * Resource id of the user message; -1 selects the generic backup message in
	 * getLocalizedMessage.
	 */
	protected final int mResId;
	protected final Logger log;
	protected String mPathInfo;

    public BackupException(final int resId) {
    	mPathInfo = null;
        this.log = Logger.getLogger(this.getClass().getSimpleName());
        mResId = resId;
        prepareException();
    }
	
    public BackupException(final int resId, final Throwable e) {
    	super(e);
    	mPathInfo = null;
        this.log = Logger.getLogger(this.getClass().getSimpleName());
        mResId = resId;
        prepareException();
    }
    
    public BackupException(final int resId, final String message){
    	super(message);
    	mPathInfo = null;
        this.log = Logger.getLogger(this.getClass().getSimpleName());
        mResId = resId;
        prepareException();
    }
    
    public BackupException(final int resId, final String message, final Throwable e){
    	super(message, e);
    	mPathInfo = null;
        this.log = Logger.getLogger(this.getClass().getSimpleName());
        mResId = resId;
        prepareException();
    }
       
	private void prepareException(){
		this.getStackTrace();
        if(this.getCause() != null){
        	this.getCause().getStackTrace();
        }
		
        if(isCausedByOutOfMemoryException(this.getCause())){
        	// Log stacktrace to logcat to allow better debugging
        	log.severe("This backup exception is caused by an \"Out of Memory\" Condition: ");
        	try {
        		this.printStackTrace();
        	} catch(Exception e){
        		log.severe("failed to log exception");
        	}
        }
	}
	
    /**
     * Walks the cause chain recursively; the class must equal OutOfMemoryError exactly, so its
     * subclasses do not match.
     */
    private boolean isCausedByOutOfMemoryException(Throwable exception){
    	if(exception == null){
    		return false;
    	}
    	if(exception.getClass().equals(java.lang.OutOfMemoryError.class)){
    		return true;
    	}else{
    		return isCausedByOutOfMemoryException(exception.getCause());
    	}
    }

	/**
	 * Prepends, so calls made while unwinding build the path outward: addPathInfo("b") then
	 * addPathInfo("a") gives "a/b".
	 */
	public void addPathInfo(String name){
		if(mPathInfo == null){
			mPathInfo = name;
		}else{
			mPathInfo = name + "/" + mPathInfo;
		}
	}
	
	/**
	 * Replaces any path built so far.
	 */
	public void setPath(String filename){
		mPathInfo = filename;
	}

	public String getPathInfo(){
		return mPathInfo;
	}
	
	/**
	 * Example: message "Read error" with path "a/b" gives "Read error [a/b]"; without a path only
	 * the message is returned.
	 */
	public String getExceptionText(final Context context) {
		String msg = getLocalizedMessage(context);
		if(mPathInfo != null){
			return msg + " [" + getPathInfo() + "]";
		}else{
			return msg;
		}
	}

    public String getLocalizedMessage(final Context context) {
        if (mResId != -1) {
            return context.getResources().getString(mResId);
        }
        return context.getResources().getString(R.string.libbackup_exception_msg_backup);
    }

}
