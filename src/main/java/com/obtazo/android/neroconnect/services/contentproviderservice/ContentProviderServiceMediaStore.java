/*
 * Moves binary data between callers and content URIs, and drives the Android media scanner. read
 * and write turn a target string into a URI with ServiceRequestParameterHelper, then open a stream
 * through the context's ContentResolver. Stream failures are logged and rethrown as
 * ContentProviderServiceException. Both scanner methods connect a MediaScannerConnection whose
 * client makes its scanFile calls from the connection callbacks. The scanning therefore goes on
 * after the method has returned.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.exceptions.ContentProviderServiceException;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentProviderServiceMediaStore
{
	/** Log text prefix. */
	private static final String LOG_TAG = ContentProviderServiceMediaStore.class.getSimpleName();

	/** Buffer size used while copying MediaStore file streams. */
    private static final int IO_BUFFER_SIZE = 4 * 1024;
    
	/** Application context used to access the content database. */
	private final Context mContext;
	
	/** The content database description file. */
	private final Definitions mDefinitions;

	/** Create the service with the context to access the content database. */
	public ContentProviderServiceMediaStore( final Context context, final Definitions definitions )
	{
		mContext = context;
		mDefinitions = definitions;
	}

	/**
	 * Read the data linked to the specified target in the MediaStore.
	 *
	 * @param target
	 * @return The input stream to read the data. 
	 */
	public InputStream read( String target ) throws ServiceException
	{
		// Resolving the target sits outside the try, so an exception from the helper is neither
		// logged nor wrapped here.
		Uri uri = new ServiceRequestParameterHelper(mDefinitions, target).mUri;
		try {
			InputStream stream = mContext.getContentResolver().openInputStream( uri );
			// The stream goes back to the caller still open, and whoever consumes it must close
			// it.
			return stream;
		}
		catch( FileNotFoundException x )  {
			String message = ("Exception while reading data from MediaStore \"" + uri.toString() + "\": " + x.getLocalizedMessage());
			ContentProviderService.log.warning( message );
			throw new ContentProviderServiceException( message, x );
		}
		catch ( Exception x ) {
			// Any other failure is wrapped the same way, so callers only ever see
			// ContentProviderServiceException from the stream handling.
			String message = ("Exception while reading data from MediaStore \"" + uri.toString() + "\": " + x.getLocalizedMessage());
			ContentProviderService.log.warning( message );
			throw new ContentProviderServiceException( message, x );
		}
	}


	/**
	 * Write the data linked to a specified target in the MediaStore.
	 *
	 * @param target
	 * @return True if the data was written.
	 */
	public boolean write( String target, InputStream fileStream ) throws ServiceException
	{
		Uri uri = new ServiceRequestParameterHelper(mDefinitions, target).mUri;
		try {
			OutputStream stream = mContext.getContentResolver().openOutputStream( uri );
			// The output is closed even when copying fails. The input stream belongs to the caller
			// and is left open.
			try {
				copy( fileStream, stream );
			}
			finally {
				stream.close();
			}
			
			// True is the only normal return; every failure leaves through an exception.
			return true;
		}
		catch( FileNotFoundException x )  {
			String message = ("Exception while reading data from MediaStore \"" + uri.toString() + "\": " + x.getLocalizedMessage());
			ContentProviderService.log.warning( message );
			throw new ContentProviderServiceException( message, x );
		}
		catch ( Exception x ) {
			String message = ("Exception while reading data from MediaStore \"" + uri.toString() + "\": " + x.getLocalizedMessage());
			ContentProviderService.log.warning( message );
			throw new ContentProviderServiceException( message, x );
		}
	}

	/**
	 * Copies until read returns -1, writing only the bytes each call filled. For example, 10000
	 * bytes go out as 4096, 4096 and 1808. Neither stream is closed here.
	 */
	private static void copy( InputStream in, OutputStream out ) throws IOException 
	{
		int read;
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		while( (read = in.read(buffer)) != -1 ){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Scan a single path with the MediaStore scanner.
	 */
	public void _triggerMediaScanner( String path )
	{
		// Local client for a one-shot scan of exactly the given path: connect, scan it, then
		// disconnect once the scan reports completion.
		class Client implements MediaScannerConnection.MediaScannerConnectionClient
		{
			private String mPath;
			private MediaScannerConnection mMediaScannerConnection;
		    public Client( String path )
		    {
		    	super();
		    	mPath = path;
		    }
		    void setMediaScannerConnection( MediaScannerConnection connection )
		    {
		    	mMediaScannerConnection = connection;
		    }
		    @Override
		    public void onMediaScannerConnected() 
		    {
		    	mMediaScannerConnection.scanFile( mPath, null );
		    }
			@Override
			public void onScanCompleted( String path, Uri uri )
		    {
				mMediaScannerConnection.disconnect();
				mMediaScannerConnection = null;
		    }
		}
		
		Client client = new Client( path );
		MediaScannerConnection connection = new MediaScannerConnection( mContext, client );
	    // The connection must be stored before connect(), because onMediaScannerConnected
	    // dereferences it.
	    client.setMediaScannerConnection(connection);
		connection.connect();
	}


	/**
	 * Scan a file or, recursively, all files of a directory with the MediaStore scanner.
	 */
	public void triggerMediaScanner( String path )
	{
		// Setup failures are logged and swallowed, so the caller gets no error signal. The only
		// sign of completion is the broadcast sent at the end of a walk.
		try {
			class Client implements MediaScannerConnection.MediaScannerConnectionClient 
			{
				/**
				 * One level of the directory walk: the directory, the index of the child being
				 * scanned (-1 before the first), and the enclosing level. Linked through
				 * mParentRef, these levels form a stack.
				 */
				class FileRef {
					public File mFile;
					public int mChildIndex;
					public FileRef mParentRef;
					
					public FileRef( FileRef parentRef, String path ) {
						mParentRef = parentRef;
						mFile = new File( path );
						mChildIndex = -1;
					}
					
					public boolean exists() { return mFile.exists(); }
					public String getPath() { return mFile.getAbsolutePath(); }
				}
				
				private FileRef ref;
				private MediaScannerConnection mMediaScannerConnection;
				private boolean mRecursive = true;
				
			    public Client( String file )
			    {
			    	ref = new FileRef(null, file);
				}
				
	    		/**
	    		 * Connects only when the path exists; a missing path does nothing and sends no
	    		 * broadcast.
	    		 */
	    		boolean start() 
	    		{
	    			if (ref.exists()) {
	    				mMediaScannerConnection = new MediaScannerConnection( mContext, this );
	    				mMediaScannerConnection.connect();
	    				return true;
	    			}
    				return false;
	    		}

				@Override
			    public void onMediaScannerConnected() 
				{
					try {
						// A plain file is scanned directly. Clearing ref makes the later
						// scanNextChild return false, so the completion of this one scan ends the
						// session.
						if (! ref.mFile.isDirectory()) {
							String path = ref.getPath();
							ref = null;
							mMediaScannerConnection.scanFile( path, null );
						}
						else if (! scanFirstChild()) {
							// A directory with no file to scan at any depth ends here by
							// disconnecting, without the completion broadcast.
							mMediaScannerConnection.disconnect();
							mMediaScannerConnection = null;
						}
					}
					catch( Exception x ) {
						Log.w( LOG_TAG, "onMediaScannerConnected() failed due to an exception:", x );
					}
				}

				private boolean scanFirstChild()
				{
					ref.mChildIndex = 0;
					return scanChild();
				}
				
				private boolean scanNextChild()
				{
					if (ref == null)
						return false;
					ref.mChildIndex ++;
					return scanChild();
				}
				
				/**
				 * Issues at most one scanFile per call, so files are scanned one after another,
				 * each next one started from onScanCompleted. The directory is listed again on
				 * every call and its children are addressed by index.
				 */
				private boolean scanChild()
				{
					File[] children = ref.mFile.listFiles();
					
					// An empty directory is finished like a fully scanned one.
					if ((children == null) || (children.length == 0) || (ref.mChildIndex >= children.length)) {
						// Example: A holds b.jpg and C/, and C holds d.jpg. The walk scans b.jpg,
						// then descends into C at index 0 and scans d.jpg. C's index 1 then runs
						// past its end and ref pops back to A. A's index 2 also runs past its end,
						// and A, having no parent, returns false.
						if (ref.mParentRef != null) {
							ref = ref.mParentRef;
							return scanNextChild();
						}
						return false;
					}
					
					File child = children[ref.mChildIndex]; 
					
					if (! child.isDirectory()) {
						mMediaScannerConnection.scanFile( child.getAbsolutePath(), null );
						return true;
					}
					else {
						// mRecursive is always true here; when false, subdirectories would be
						// skipped rather than entered.
						if (! mRecursive)
							return scanNextChild();
						// Descends by pushing a new level that points back to the current one,
						// then starts at its first child.
						ref = new FileRef( ref, child.getAbsolutePath() );
						return scanFirstChild();
					}
				}

				@Override
			    public void onScanCompleted( String path, Uri uri )
				{
					try {
						// False means the walk is exhausted, or the target was a single file. The
						// session is then closed and a completion intent is broadcast.
						if (! scanNextChild()) {
							mMediaScannerConnection.disconnect();
							mMediaScannerConnection = null;
	
							Intent intent = new Intent( "com.dell.sync.COMPLETED" );
							mContext.sendBroadcast( intent );
							Log.i(LOG_TAG, "Media scanner completed");
						}
					}
					catch( Exception x ) {
						Log.w( LOG_TAG, "onScanCompleted() failed due to an exception:", x );
					}
			    }
			}
			
			
			Client client = new Client( path );
			client.start();
		}
		catch( Exception x ) {
			Log.w( LOG_TAG, "triggerMediaScanner() failed due to an exception:", x );
		}
	}

}
