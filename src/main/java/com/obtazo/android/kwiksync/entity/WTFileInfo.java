/*
 * A plain holder for one file's id, path, size, modification date and media type. The fields are
 * filled one by one after the empty constructor.
 */
package com.obtazo.android.kwiksync.entity;

import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;

public class WTFileInfo {
    public String id;
    public String path;
    public long size;
    public long mdate;
    public CEnumObject.MediaType type;
    
    public WTFileInfo(){
        
    }
}
