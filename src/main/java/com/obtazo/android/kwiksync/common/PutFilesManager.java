/*
 * Times uploads by path. putFileBegin stores the start time, and putFileEnd or putFileFailed later
 * remove the entry, with putFileEnd returning the elapsed seconds. Paths match case-insensitively,
 * and every method locks the shared instance, so callers on different threads work on one list.
 */
package com.obtazo.android.kwiksync.common;

import java.util.ArrayList;

//记录正在上传的文件及其开始时间，用于计算上传耗时
public class PutFilesManager {
    private static PutFilesManager s_inst;
    private ArrayList<FileNode> filesList = new ArrayList<>();

    public static PutFilesManager sharedInstance() {
        if (null == s_inst) {
            synchronized (PutFilesManager.class) {
                if (null == s_inst) {
                    s_inst = new PutFilesManager();
                }
            }
        }

        return s_inst;
    }

    /**
     * Starting a path that is already tracked restarts its clock instead of adding a second entry.
     */
    public void putFileBegin(String filePath) {
        synchronized (this) {
            for (FileNode fileNode : filesList) {
                if (fileNode.filePath.equalsIgnoreCase(filePath)) {
                    fileNode.timeInterval = System.currentTimeMillis();
                    return;
                }
            }

            FileNode newFileNode = new FileNode();

            newFileNode.filePath = filePath;
            newFileNode.timeInterval = System.currentTimeMillis();
            filesList.add(newFileNode);
        }
    }

    //返回上传耗时（秒），并移除记录；
    public double putFileEnd(String filePath) {
        synchronized (this) {
            for (FileNode fileNode : filesList) {
                if (fileNode.filePath.equalsIgnoreCase(filePath)) {
                    // For example 2500 ms gives 2.5; a path never begun gives 0.0.
                    final long duration = System.currentTimeMillis() - fileNode.timeInterval;

                    // Removing inside the for-each is followed straight by a return, so iteration
                    // never resumes on the changed list.
                    filesList.remove(fileNode);
                    return (double) duration / 1000.0;// 毫秒转换为秒
                }
            }
            return 0.0d;
        }
    }

    public void putFileFailed(String filePath) {
        synchronized (this) {
            for (FileNode fileNode : filesList) {
                if (fileNode.filePath.equalsIgnoreCase(filePath)) {
                    filesList.remove(fileNode);
                    return;
                }
            }
        }
    }

    private class FileNode {
        public String filePath;
        public long timeInterval;
    }
}
