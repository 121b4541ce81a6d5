package com.obtazo.android.kwiksync.server;

/**
 * when file transfer finish, call onFileTransforFinish().
 */
public interface OnFileTransforFinish {
	/**
	 * on file transfer finish.
	 * @param serverId server id of the transfer.
	 * @param tid file transfer id.
	 * @param filePath transferred file path.
	 */
	void onFileTransforFinish(int serverId, int tid, String filePath);
}
