/*
 * Owns one native executor handle, where -1 means none. delete frees it through CTaskExecutor only
 * once and then resets it, and finalization calls delete as a fallback.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

import com.obtazo.android.kwiksync.nativeLayer.CTaskExecutor;

public class TaskExecutorHandler {

	private long nativeHandle = -1;
	public long getNativeHandle() {
		return nativeHandle;
	}

	public void setNativeHandle(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	protected TaskExecutorHandler() {
	}

	@Override
	protected void finalize(){
		delete();
	}

	public synchronized void delete(){
		if(nativeHandle != -1) {
			CTaskExecutor.deleteHandler(getNativeHandle());
			nativeHandle = -1;
		}
	}
}
