package com.obtazo.android.neroconnect.services.contentproviderservice;

import android.content.Context;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DefinitionsSerializable;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;

import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Service to access the Android content database.
 * <ul>
 * <li>browse database tables ("database", "database&lt;/view&gt;" refer to tables and views, resepectively)
 * </ul>
 * <b>Examples</b>
 * <ul>
 * <li>"people" - read all available entries in table "people"
 * </ul> 
 * The methods are grouped into two categories:
 * <ul>
 * <li>Working with the database.\n
 * Function getDatabaseList() can be used to request the list of available databases.\n
 * Function query() is used to request the content of a database.\n
 * Functions addRows(), removeRows() and updateRows() modify the content of a database.
 * <li>Working with the MediaStore.\n
 * Functions readMediaStore() and writeMediaStore() access the data of an item with a MediaStore identifier.\n
 * Function triggerMediaScanner() can be used to scan changes on the server in the MediaStore.\n
 * </ul>
 */
@WebService
public class ContentProviderService extends RPCService
{
	/** Logger class. */
	public static Logger log = Logger.getLogger( ContentProviderService.class.getSimpleName() );

	/** Application context used to access the content database. */
	protected final Context mContext;
	
	/** The helper class to answer database queries. */
	protected ContentProviderServiceQuery mHelperQuery;
	
	/** The helper class to answer database update requests. */
	protected ContentProviderServiceUpdate mHelperUpdate;

	/** The helper class to access the MediaStore. */
	protected ContentProviderServiceMediaStore mHelperMediaStore;
	
	/** The content database description file. */
	private Definitions mDefinitions;

	/** Create the service with the context to access the content database. */
	public ContentProviderService( final Context context )
	{
		mContext = context;
	}

	/**
	 * Initializes the service.
	 */
    public void initialize() throws ServiceException
	{
		mDefinitions = new Definitions();
		mHelperQuery = new ContentProviderServiceQuery (mContext, mDefinitions );
		mHelperUpdate = new ContentProviderServiceUpdate (mContext, mDefinitions );
		mHelperMediaStore = new ContentProviderServiceMediaStore( mContext, mDefinitions ); 
   }

	/**
	 * Request the list of available databases.
	 * A filter can be used to select a sub-set of the databases. Current wildcards are '*', and ','.
	 * 
	 * @param target The database specifier.\n<b>Default</b>: "*".
	 * @return A list of available databases.
	 * @throws ServiceException
	 */
	@XmlRootElement( name="StringArray", namespace="urn:android.obtazo.com:xsd" )
	@WebMethod( readOnly = true )
	public String[] getDatabaseList( @WebParam( name="target", defaultValue="*", optional=true)
			String target ) throws ServiceException
	{
		return mHelperQuery.getDatabaseList( target );
	}

	
	/**
	 * Returns the content of a database. 
	 * Use getDatabaseList() to get a list of available target databases. 
	 * <p>
	 * A "target" can have the following formats:<br/>
	 * <ul>
	 * <li>database
	 * <li>database&lt;/view&gt;
	 * <li>database&lt;/view&gt;&lt;#rowID&gt;
	 * <li>database&lt;/view&gt;&lt;#rowID&gt;&lt;#twig&gt;
	 * </ul>
	 * @param target The database specifier.
	 * @param columns select the columns to be returned.
	 * @param start skip start positions. (default-value: "0")
	 * @param count limit the number of returned elements. (default-value: "-1")
	 * @param detail restrictes the result:\n "0" - rowID; "1" - minimum values; "2" - default values;"&gt;2" - even more;
	 * @return the content of the specified database target.
	 * @throws ServiceException
	 */
	@WebMethod( readOnly=true)
	public Database query( 
			@WebParam( comment="target database: \"database&lt;/view&gt;&lt;#rowID&gt;&lt;#twig&gt;\"", name="target" )
			String target,
			@WebParam( comment="SELECT: \"column,...\"", name="columns", optional=true ) 
			String columns,
			@WebParam( comment="start at row position", name="start", defaultValue="0", optional=true ) 
			int start,
			@WebParam( comment="limit result row count", name="count", defaultValue="-1", optional=true ) 
			int count,
			@WebParam( comment="restrictes the result: 0 - rowID; 1 - minimum values; 2 - default values; >2 - even more;", 
					name="level", defaultValue="1", optional=true ) 
			int detail )
			throws ServiceException
	{
		try {
			return mHelperQuery.query( target, columns, start, count, detail );
		}
		catch( ServiceException x ) {
			throw x;
		}
	}

	/**
	 * Add data in rows to the database.
	 * 
	 * @param body The update request.
	 * @return The result of the update.
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public UpdateResult addRows(
			@WebParam( name="body", type=WebParam.Type.BODY )
			Database body ) throws Exception
	{
		return mHelperUpdate.addRows( body );
	}

	/**
	 * Remove data from specified rows of a database.
	 * 
	 * @param body The rows to be removed.
	 * @return The result of the update.
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public UpdateResult removeRows(
			@WebParam( name="body", type=WebParam.Type.BODY )
			Database body ) throws ServiceException
	{
		return mHelperUpdate.removeRows( body );
	}

	/**
	 * Modify data within rows of a database.
	 * 
	 * @param body The update request.
	 * @return The result of the update.
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public UpdateResult updateRows(
			@WebParam( name="body", type=WebParam.Type.BODY )
				Database body ) throws ServiceException
	{
		return mHelperUpdate.updateRows( body );
	}

	/**
	 * Read from the MediaStore.
	 * To access the binary BLOB data from the MediaStore use this function.
	 *
	 * @param target Read data from the target.
	 * @return The binary data from the MediaStore.
	 * @throws ServiceException
	 */
	@WebMethod(readOnly=true)
	public InputStream readMediaStore( 
			@WebParam(name = "target") String target ) 
			throws ServiceException
	{
        return mHelperMediaStore.read( target );
	}

	/**
	 * Write to a binary object inside of the MediaStore. 
	 * This can be used to re-define the data of a (image) object in the MediaStore.
	 *
	 * @param target The MediaStore target.
	 * @param body The data to be written.
	 * @return True if successful; otherwise an exception is thrown.
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public boolean writeMediaStore( 
			@WebParam( name = "target" ) String target,
			@WebParam( name = "body", type = WebParam.Type.BODY ) InputStream body )
			throws ServiceException
	{
        return mHelperMediaStore.write( target, body );
	}

	/**
	 * Trigger the MediaStore Scanner.
	 * This can be used to re-scan the media objects of a file or directory.
	 * The completion of the media scanner is announced by a broadcast event.
	 *
	 * @param path The file or directory to be scanned.
	 * @throws ServiceException
	 */
	@WebMethod(method = WebMethod.Method.POST, readOnly = false)
	public void triggerMediaScanner( 
			@WebParam( name = "path" ) String path )
			throws ServiceException
	{
        mHelperMediaStore.triggerMediaScanner( path );
	}

	/**
	 * Read the definition of the different database tables.
	 *
	 * @return The definition of the database tables.
	 */
	@WebMethod(readOnly=true)
	public DefinitionsSerializable description()
	{
		return mDefinitions;
	}

	/**
	 * Called when the service is registered.
	 * <p>
	 * As there is not specific action tasks here this function is empty.
	 */
	@Override
	public void onRegister()
	{}

	/**
	 * Called when the service is unregistered.
	 * <p>
	 * As there is not specific action tasks here this function is empty.
	 */
	@Override
	public void onUnregister()
	{}
}
