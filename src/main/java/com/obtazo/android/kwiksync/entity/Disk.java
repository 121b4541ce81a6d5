/*
 * Describes one storage volume: its name, path, type, total and free sizes, and the id of the
 * device it belongs to. It can also check whether its type is one of four supported kinds.
 */
package com.obtazo.android.kwiksync.entity;

import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;

public class Disk {
    public String name;
    public String path;
    public CEnumObject.DiskType type;
    /**
     * Both sizes stay at zero until the caller fills them in.
     */
    public long totalSize = 0;
    public long freeSize = 0;
    public String deviceId;
    public CFileItem fileItem;
    
    public String getDisplayName(){
        return name;
    }
    
    public Disk(String deviceId) {
        this.deviceId = deviceId;
    }
	
	/**
	 * Returns false for any other DiskType value and for a null type.
	 */
	public boolean isSupport(){
	    return this.type == CEnumObject.DiskType.System || 
	           this.type == CEnumObject.DiskType.Internal || 
	           this.type == CEnumObject.DiskType.External ||
               this.type == CEnumObject.DiskType.READONLY;
	}
}
