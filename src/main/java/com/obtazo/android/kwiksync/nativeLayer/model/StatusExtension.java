/*
 * Pairs a task ID with a task executor handler, and exposes the handler only as its native handle
 * number.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

public class StatusExtension {

	private TaskExecutorHandler taskExecutorHandler;
	private String taskID;

	/**
	 * Returns -1 when no handler was given, which is the same value a handler holds once deleted.
	 */
	public long getTaskExecutorHandler() {
		if(null == taskExecutorHandler){
			return -1;
		}else{
			return taskExecutorHandler.getNativeHandle();
		}
	}

	private void setTaskExecutorHandler(TaskExecutorHandler taskExecutorHandler) {
		this.taskExecutorHandler = taskExecutorHandler;
	}

	public String getTaskID() {
		return taskID;
	}

	private void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	
	public StatusExtension(TaskExecutorHandler taskExecutorHandler,
			String taskID) {
		this.taskID = "";
		setTaskExecutorHandler(taskExecutorHandler);
		setTaskID(taskID);
	}

	
}
