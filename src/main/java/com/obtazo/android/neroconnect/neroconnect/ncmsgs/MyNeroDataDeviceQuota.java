/*
 * Maps a device quota response. It has a quota block of limits and counters, and a usage block for
 * five folder categories, each giving a size, a file count and a subfolder count. Every field is
 * boxed, so an element that is not set stays null.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;

public class MyNeroDataDeviceQuota {
	public static class UsagePerFolder {
		@XmlElement(name="music")
		public FolderUsage music;
		
		@XmlElement(name="pictures")
		public FolderUsage pictures;
		
		@XmlElement(name="video")
		public FolderUsage video;
		
		@XmlElement(name="documents")
		public FolderUsage documents;
		
		@XmlElement(name="files")
		public FolderUsage files;
	}
	
	public static class FolderUsage {
		@XmlElement(name="size")
		public Long size;
		
		@XmlElement(name="files")
		public Long files;
		
		@XmlElement(name="subfolders")
		public Long subfolders;
	}
	
	public static class Quota {
		@XmlElement(name="size")
		public Long size;
		
		/**
		 * free and allocate are integers and exceeded is a string; the class holds them as given,
		 * with no conversion.
		 */
		@XmlElement(name="free")
		public Integer free;
		
		@XmlElement(name="size_max")
		public Long size_max;
		
		@XmlElement(name="size_free")
		public Long size_free;
		
		@XmlElement(name="files")
		public Long files; 
		
		@XmlElement(name="allocate")
		public Integer allocate;
		
		@XmlElement(name="files_free")
		public Long files_free;
		
		@XmlElement(name="files_max")
		public Long files_max; 
		
		@XmlElement(name="exceeded")
		public String exceeded;
	}
	
	@XmlElement(name="quota")
	public Quota quota;
	
	@XmlElement(name="usageperfolder")
	public UsagePerFolder usageperfolder;
}
