/*
 * Mutable record that describes a file, a device or a disk through public fields. The static
 * factories each fill only the fields that their kind uses and leave the rest at their defaults.
 * Type holds the number of whichever enum the factory took. The instance native methods ask native
 * code for further properties of the item.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

import com.obtazo.android.kwiksync.nativeLayer.CUtility;

public class CFileItem {
    public String Path;
    public String ID;
    public long Mdate = 0;
    public long Size = 0;
    public int Index = 0;
    /**
     * Holds a MediaType, DeviceType or DiskType value depending on the factory used; the field
     * itself does not record which enum applies.
     */
    public int Type = 0;
    public int Error = 0;
    /**
     * -1 by default; createDiskFileItem sets it to 0 only when ready is true.
     */
    public int Link = -1;
    public String Name;
    public String Url;

    public CFileItem() {
    }

    /**
     * Link is not a parameter here and stays -1.
     */
    public CFileItem(String ID, String Name, String Path, String Url, long Mdate, long Size, int Index, int Type, int Error) {
        this.ID = ID;
        this.Name = Name;
        this.Path = Path;
        this.Url = Url;
        this.Mdate = Mdate;
        this.Size = Size;
        this.Index = Index;
        this.Type = Type;
        this.Error = Error;
    }

    /**
     * These native methods take no arguments, so native code reads the item it needs from the
     * instance that receives the call.
     */
    private native boolean native_getCanCOT();

    public boolean getCanCOT() {
        return native_getCanCOT();
    }

    private native String native_getAccessCode();

    public String getAccessCode() {
        return native_getAccessCode();
    }

    private native long native_getFreeSize();

    public long getFreeSize() {
        return native_getFreeSize();
    }

    private native int native_getAPIVersion();

    public int getAPIVersion() {
        return native_getAPIVersion();
    }

    /**
     * Name and Url stay null, and Index, Error and Link keep their defaults of 0, 0 and -1.
     */
    public static CFileItem createFileItem(String id, String path, long mdate, long size, CEnumObject.MediaType type) {
        CFileItem item = new CFileItem();
        item.ID = id;
        item.Type = type.getValue();
        item.Path = path;
        item.Size = size;
        item.Mdate = mdate;
        return item;
    }

    /**
     * Takes the same fields as createFileItem plus url and name.
     */
    public static CFileItem createOneDriveItem(String id, String path, String url, long mdate, long size, CEnumObject.MediaType type, String name) {
        CFileItem item = new CFileItem();
        item.ID = id;
        item.Url = url;
        item.Path = path;
        item.Mdate = mdate;
        item.Size = size;
        item.Type = type.getValue();
        item.Name = name;
        return item;
    }


    public static CFileItem createDeviceFileItem(String id, String name, String url, CEnumObject.DeviceType type, String path, int index, boolean valid) {
        CFileItem item = new CFileItem();
        item.ID = id;
        item.Name = name;
        item.Url = url;
        item.Type = type.getValue();
        item.Path = path;
        item.Index = index;
        // Maps the boolean to 0 for valid and 1 for invalid.
        item.Error = valid ? 0 : 1;
        return item;
    }

    public static CFileItem createDiskFileItem(String name, String path, CEnumObject.DiskType type, long size, long mdate, boolean ready) {
        CFileItem item = new CFileItem();
        item.Name = name;
        item.Type = type.getValue();
        item.Path = path;
        item.Size = size;
        item.Mdate = mdate;
        // Maps ready to 0 and not ready to the -1 default.
        item.Link = ready ? 0 : -1;
        return item;
    }

    /**
     * Type is not set and stays 0. Path comes from native code through CUtility.getOneDriveRoot().
     */
    public static CFileItem createOneDriveDiskFileItem(long size, long mdate, String id, String url, String name) {
        CFileItem item = new CFileItem();
        item.ID = id;
        item.Name = name;
        item.Path = CUtility.getOneDriveRoot();
        item.Url = url;
        item.Size = size;
        item.Mdate = mdate;
        return item;
    }

    private String music_title;
    private String music_album;
    private String music_artist;
    private String music_genre;

    /**
     * Overwrites all four fields together; passing null clears that field.
     */
    public void setMusicInfo(String title, String album, String artist, String genre) {
        music_title = title;
        music_album = album;
        music_artist = artist;
        music_genre = genre;
    }

}
