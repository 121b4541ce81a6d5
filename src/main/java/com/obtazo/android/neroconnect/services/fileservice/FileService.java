package com.obtazo.android.neroconnect.services.fileservice;

import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.filehelper.FileAccess;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Service WebService file service.
 * Provides WebService file system access and file browse methods.
 */
@WebService
public class FileService extends RPCService {
  public static Logger        log            = Logger.getLogger(FileService.class.getSimpleName());

  /**
   * File browser instance.
   * File browser object to retrieve information about a file on the file system.
   */
  private FileBrowser mFileBrowser;

  /**
   * File access instance.
   * File access object to read and write a file on the file system.
   */
  private FileAccess mFileAccess;

  /**
   * Create a new instance of a file service object.
   * 
   * @param context
   *          A background service context object required to determine the user preferences
   */
  public FileService(AbstractBackgroundService context) {
    mFileBrowser = new FileBrowser(context);
    mFileAccess = new FileAccess(context);
  }

  /**
   * Retrieve file system stat from a mounted file system on a path.
   * 
   * @param path
   *          Path for Mountpoint information
   * @return An object of file system statistics
   * @throws ServiceException
   *           Method call/reflection-based errors thrown as ServiceException
   * 
   */
  @WebMethod(readOnly = false)
  public FSStats getFSStats(@WebParam(name = "path")
  String path) throws ServiceException {
    FSStats result = new FSStats();

    StatFs stat = new StatFs(path);
    result.availableBlocks = stat.getAvailableBlocks();
    result.blockCount = stat.getBlockCount();
    result.blockSize = stat.getBlockSize();
    result.freeBlocks = stat.getFreeBlocks();

    return result;
  }

  /**
   * Get meta-information for the file at <code>path</code>.
   * 
   * @param path
   *          Path to file, file must exist
   * @return A <code>File</code> object describing the file meta information
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see File
   */
  @WebMethod(readOnly = false)
  public File getFileInfo(@WebParam(name = "path")
  String path) throws ServiceException {
    File result = mFileBrowser.getFileInfo(path);

    return result;
  }

  /**
   * Get file attributes.
   * Get the file attributes for the file at <code>path</code>.
   * 
   * @param path
   *          Path to file, file must exist
   * @return A FileAttribute object for the file attributes.
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see FileAttributes#createRootListAttributes()
   * 
   */
  @WebMethod(readOnly = false)
  public FileAttributes getFileAttibutes(@WebParam(name = "path")
  String path) throws ServiceException {
    FileAttributes result = mFileBrowser.getFileAttributes(path);
    return result;
  }

  /**
   * Retrieve file path information of a file
   * 
   * @param path
   * @return FilePathInfo object with information about a files path
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public FilePathInfo getFilePathInfo(@WebParam(name = "path")
  String path) throws ServiceException {
    FilePathInfo result = mFileBrowser.getFilePathInfo(path);
    return result;
  }

  /**
   * Retrieve the URI and URL for a file.
   * 
   * @param path
   * @return FileUriInfo URL and URI information of a file
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public FileUriInfo getFileUriInfo(@WebParam(name = "path")
  String path) throws ServiceException {
    FileUriInfo result = mFileBrowser.getFileUriInfo(path);
    return result;
  }

  /**
   * List a directory.
   * This function lists only file names, omitting file information and attributes,
   * if <code>path</code> specifies a directory. Returns a result without file list otherwise.
   * To get file information and attributes use the <code>browseByPath</code> function.
   * If path is empty, list the file system roots of the file system(s) on the device.
   * 
   * @param path
   *          Path of a directory to list, may ommit for root list
   * @return Directory listing as file names
   */
  @WebMethod(readOnly = false)
  public DirectoryList listDirectory(@WebParam(name = "path")
  String path) throws ServiceException {
    DirectoryList result = mFileBrowser.listDirectory(path);
    return result;
  }

  /**
   * List a directory.
   * This function lists only file names, omitting file information and attributes,
   * if <code>path</code> specifies a directory. Returns a result without file list otherwise.
   * To get file information and attributes use the <code>browseByPath</code> function.
   * If path is empty, list the file system roots of the file system(s) on the device.
   * 
   * @param path
   *          Path of a directory to list, may ommit for root list
   * @return Directory listing as file names only
   */
  @WebMethod(readOnly = false)
  public FileNames listFiles(@WebParam(name = "path")
  String path) throws ServiceException {
    FileNames result = mFileBrowser.listFiles(path);
    return result;
  }

  /**
   * Browse via URI.
   * Browse the file system according to a file URI.
   * 
   * @param uri
   *          Path must point to an existing file
   * @return A <code>File</code> object describing the file information
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see File
   */
  @WebMethod(readOnly = false)
  public File browseByUri(@WebParam(name = "uri")
  String uri) throws ServiceException {
    File result = mFileBrowser.browseByURI(uri);

    return result;
  }

  /**
   * Return file info for file/directory <code>path</code>.
   * If <code>path</code> specifies a directory also file information for all
   * direct child file elements are browsed.
   * 
   * @param path
   *          Path to file or directory
   * @return A <code>File</code> object describing the file information, children and all attributes. If path is a file the children list of the
   *         returned object is empty
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see File
   */
  @WebMethod(readOnly = false)
  public File browseByPath(@WebParam(name = "path")
  String path) throws ServiceException {
    File result = mFileBrowser.browse(path);
    return result;
  }

  /**
   * Return file system roots along with file info for all roots.
   * 
   * @return A list of file system roots with all attributes of all dirs.
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   * @see File
   */
  @WebMethod(readOnly = false)
  public File browseRoots() throws ServiceException {
    File result = mFileBrowser.browseRoots();
    return result;
  }

  /**
   * Open a file for reading its contents.
   * 
   * @param path
   *          Path to file to be downloaded
   * @param offset
   *          Offset to start download
   * @param limit
   *          Limit of bytes to download
   * @return A valid stream for reading the file information
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public InputStream read(@WebParam(name = "path")
  String path, @WebParam(name = "offset", optional = true, defaultValue = "0")
  long offset, @WebParam(name = "limit", optional = true, defaultValue = "9223372036854775807")
  long limit, @WebParam(name = "content-Type", type = WebParam.Type.HEADER, mode = WebParam.Mode.OUT)
  StringBuffer contentType) throws ServiceException {
    // try to determine content type
    MimeTypeMap myMime = MimeTypeMap.getSingleton();
    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
    if (extension != null) {
      extension = extension.toLowerCase();
    }

    // set mime type, a generic binary type for an unknown extension
    String mimeType = myMime.getMimeTypeFromExtension(extension);
    contentType.delete(0, contentType.length());
    contentType.append(mimeType != null ? mimeType : "application/octet-stream");

    InputStream result = mFileAccess.read(path, offset, limit);
    return result;
  }

  /**
   * Writes to a file.
   * Creates the file if not existent, appends the data
   * to the file if append is true, truncates the file before writing data otherwise.
   * 
   * @param path
   *          Path and name of the file to be written
   * @param append
   *          Whether the data should be truncated (false, default) or append to the existing file (true)
   * @param data
   *          Data to write to the file
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(method = WebMethod.Method.POST, readOnly = false)
  public void write(@WebParam(name = "path")
  String path, @WebParam(name = "append", optional = true, defaultValue = "false")
  boolean append, @WebParam(name = "data", type = WebParam.Type.BODY, optional = true)
  InputStream data) throws ServiceException {
    // transfer mode 1 appends, mode 2 truncates
    mFileAccess.write(path, append ? FileAccess.WRITE_MODE_FORCED_APPEND : FileAccess.WRITE_MODE_REPLACE, data);
  }

  /**
   * File upload.
   * Post method for uploading a file in streaming mode by using REST post directly as
   * parameter value.
   * 
   * @param path
   *          path and name to file to be stored
   * @param data
   *          data object to be posted
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(method = WebMethod.Method.POST, readOnly = false)
  public void upload(@WebParam(name = "path")
  String path, @WebParam(name = "file", type = WebParam.Type.BODY, optional = true)
  InputStream data) throws ServiceException {
    mFileAccess.write(path, FileAccess.WRITE_MODE_CREATE, data);
  }

  /**
   * Form upload of a file.
   * Post method for uploading a file in streaming mode by using form file upload.
   * 
   * @param path
   *          (String) file path and name of file to be stored
   * @param data
   *          data object to be posted
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(method = WebMethod.Method.POST, readOnly = false)
  public void formUpload(@WebParam(name = "path")
  String path, @WebParam(name = "file", type = WebParam.Type.FORM)
  InputStream data) throws ServiceException {
    mFileAccess.write(path, FileAccess.WRITE_MODE_CREATE, data);
  }

  /**
   * Create a new empty file at the given path.
   * Existing files will not be overwritten.
   * 
   * @param path
   *          Path and name of the new file
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public void create(@WebParam(name = "path")
  String path) throws ServiceException {
    FileTools.create(path);
  }

  /**
   * Create a new empty file at the given path.
   * An existing file at that path is deleted first.
   * 
   * @param path
   *          Path and name of the new file
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public void createAlways(@WebParam(name = "path")
  String path) throws ServiceException {
    java.io.File file = new java.io.File(path);
    if (file.isFile() && file.exists()) {
      // delete file first
      file.delete();
    }

    FileTools.create(path);
  }

  /**
   * Create a new directory at the given path.
   * Syntax for creating a directory (path name) if <code>path</code> ends with
   * more than one slash (/) the exceeding slashes will be neglected. If any of
   * the subfolders in the path do not exist they will not be created. Existing
   * files will not be overwritten.
   * 
   * @param path
   *          Path to directory to be created
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public void mkdir(@WebParam(name = "path")
  String path) throws ServiceException {
    FileTools.mkdir(path);
  }

  /**
   * Create a new directory (and all subdirectories) at the given path.
   * Syntax for creating a directory (path name) if <code>path</code> ends with
   * more than one slash (/) the exceeding slashes will be neglected. If any of
   * the subfolders in the path do not exist they will also be created.
   * Existing files will not be overwritten.
   * 
   * @param path
   *          Path to directory to be created
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public void mkdirs(@WebParam(name = "path")
  String path) throws ServiceException {
    FileTools.mkdirs(path);
  }

  /**
   * Rename or move a file to location <code>dest</code>.
   * Will fail if a file at <code>dest</code> already exists.
   * 
   * @param path
   *          Path and name to file to rename or move
   * @param dest
   *          Path and name of destination file
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public void rename(@WebParam(name = "path")
  String path, @WebParam(name = "dest")
  String dest) throws ServiceException {
    FileTools.rename(path, dest);
  }

  /**
   * Delete a file at the given path.
   * Fails if the file does not exist or the operation cannot be performed (read only, file system driver failure, serialized error).
   * 
   * @param path
   *          Path and name of file to delete
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public void delete(@WebParam(name = "path")
  String path) throws ServiceException {
    FileTools.delete(path);
  }

  /**
   * Set a last modified for a file.
   * 
   * @param path
   *          Path for a file to change last modification tiem
   * @param time
   *          Time in ms from 1970.01.01 00:00:00
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public void setLastModified(@WebParam(name = "path")
  String path, @WebParam(name = "time")
  long time) throws ServiceException {
    FileTools.setLastModified(path, time);
  }

  /**
   * Set a file read-only.
   * 
   * @param path
   *          Path for a file to change write attributes
   * @throws ServiceException
   *           will be passed forward to the caller and mapped to an exception
   *           in an XML notation sent back to a client in case of any error
   *           condition
   */
  @WebMethod(readOnly = false)
  public void setReadOnly(@WebParam(name = "path")
  String path) throws ServiceException {
    FileTools.setReadOnly(path);
  }

  /**
   * Get the Environment information to determine the location of default Directories.
   * 
   * @return A struct of field values, containing all the environment's
   *         default folders.
   */
  @WebMethod(readOnly = true)
  public EnvironmentInfo getEnvironmentInfo() {
    EnvironmentInfo result = new EnvironmentInfo();

    result.dataDirectory = Environment.getDataDirectory().getAbsolutePath();
    result.downloadCacheDirectory = Environment.getDownloadCacheDirectory().getAbsolutePath();
    result.externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
    result.storageState = Environment.getExternalStorageState();
    result.rootDirectory = Environment.getRootDirectory().getAbsolutePath();

    return result;
  }

  /**
   * File system statistics.
   */
  @XmlRootElement(name = "FSStats", namespace = "urn:android.obtazo.com:xsd")
  public class FSStats {
    public int availableBlocks;

    public int blockCount;

    public int blockSize;

    public int freeBlocks;
  }

  @XmlRootElement(name = "EnvironmentInfo", namespace = "urn:android.obtazo.com:xsd")
  public static class EnvironmentInfo {
    public String dataDirectory;
    public String downloadCacheDirectory;
    public String externalStorageDirectory;
    public String storageState;
    public String rootDirectory;
  }

  @Override
  public void onUnregister() {
    // nothing to do here
  }

  @Override
  public void onRegister() {
    // nothing to do here
  }
}
