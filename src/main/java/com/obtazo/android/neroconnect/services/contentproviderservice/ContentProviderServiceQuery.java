/*
 * Answers read requests against the content providers described by a Definitions object. query
 * resolves a target to a URI and a column definition through ServiceRequestParameterHelper. It
 * reads rows with doQueryUri, which opens a cursor via queryCursor and converts each row with
 * readRow. query then stamps the target and detail level and attaches descriptive entries from
 * createDatabaseInfos. getDatabaseList matches the defined names against a comma list or a prefix
 * pattern. Read errors inside doQueryUri land in the returned Database's mError instead of being
 * thrown.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTwig;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.exceptions.ContentProviderServiceQueryException;
import com.obtazo.android.neroconnect.services.contentproviderservice.exceptions.ContentProviderServiceQueryInvalidUriException;
import com.obtazo.android.serializer.StringUtils;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class ContentProviderServiceQuery
{
	/** Logger class. */
	public static Logger log = Logger.getLogger( ContentProviderServiceQuery.class.getSimpleName() );

	/** Prefix of a database view entry. */
	private static final String INFO_NAME_VIEW = "view:";

	/** Prefix of a database column entry. */
	private static final String INFO_NAME_COLUMN = "column:";

	/** The database uri/table. */
	private static final String INFO_NAME_URI = "uri";

	/** Twigs are linked database tables. */
	private static final String INFO_NAME_TWIG = "twig";

	/** Marks a table that is linked to the MediaStore. */
	private static final String INFO_NAME_MEDIA = "MediaStore";

	/** Index column of the RowID. */
	private static final String INFO_NAME_ID = "ID:";

	/** Application context used to access the content database. */
	private final Context mContext;
	
	/** The description of the database. */
	private final Definitions mDefinitions;

	/** Create the service with the context to access the content database. */
	public ContentProviderServiceQuery( final Context context, final Definitions definition )
	{
		mContext = context;
		mDefinitions = definition;
	}

	/**
	 * Request the content of one database.
	 * 
	 * @throws ServiceException
	 */
	public Database query( 
			String target,
			String columns,
			int start,
			int count,
			int detail )
			throws ServiceException
	{
		ServiceRequestParameterHelper h = new ServiceRequestParameterHelper(mDefinitions, target);
		Uri uri = h.mUri; 
		DatabaseDefinitionColumns columnDefinition = h.mColumnDefinition;
		
		Database database = doQueryUri( mContext, mDefinitions, columnDefinition, null, null, uri, detail, start, count );
		// The target is set only after the read, so doQueryUri never sees it.
		database.mTarget = target;
		
		Row[] rows = database.mRows;
		if (rows != null) {
			// Each row receives the requested level; slots that doQueryUri left null are skipped.
			for( int i = 0, c = rows.length; i < c; i++ ) {
				if (rows[i] != null)
					rows[i].mLevel = detail;
			}
		}

		// createDatabaseInfos dereferences the column definition, so the helper must have resolved
		// one for this target.
		database.mInfos = createDatabaseInfos( uri, columnDefinition );
		
		return database;
	}

	/**
	 * Request the available databases.
	 *  
	 * @return The matching database names, or null if a single unknown name was requested.
	 * @throws ServiceException
	 */
	public String[] getDatabaseList( String target ) throws ServiceException
	{
		// Defined names come from the shared Definitions object and serve as the source for every
		// branch below.
		Vector<String> list = mDefinitions.getNames();
		String[] result;

		// A null, empty or "*" target returns every defined name, in the order getNames yields
		// them.
		if (TextUtils.isEmpty(target) || target.equals("*")) {
			result =  new String[list.size()];
			int index = 0;
			for( String element : list ) {
				result[index ++] = element;
			}
			return result;
		}

		// Comma lists are resolved piece by piece with the same rules. Unknown pieces are dropped
		// and duplicates are kept, so "people,peo*" lists people twice if it is defined.
		if (target.contains( "," )) {
			String[] targets = StringUtils.splitString( target, "," );
			ArrayList<String> complete = new ArrayList<String>();
			for( String t : targets ) {
				String[] names = getDatabaseList( t );
				if (names == null)
					continue;
				for( String name : names ) {
					complete.add( name );
				}
			}
			return complete.toArray( new String[complete.size()] );
		}
		
		// Only a single trailing '*' is accepted. "peo*" gives the prefix "peo" and lists each
		// name that starts with it, while "a*b" or "a**" throw.
		if (target.contains("*")) {
			if (! target.endsWith("*"))
				throw new ContentProviderServiceQueryException( "Invalid database pattern for "+target, null );
	
			String prefix = target.substring( 0, target.lastIndexOf( "*" ) );
			if (prefix.contains( "*" ))
				throw new ContentProviderServiceQueryException( "Invalid database pattern for "+target, null );

			ArrayList<String> complete = new ArrayList<String>();
			for( String name : getDatabaseList(null) ) {
				if (name.startsWith( prefix ))
					complete.add( name );
			}
			return complete.toArray( new String[complete.size()] );
		}
 
		// A plain name is echoed back only if it is defined; otherwise the result is null, which
		// the comma branch treats as no match.
		result =  new String[]{target};
		if (list.contains( target ))
			return result;
		
		return null;
	}

	/** 
	 * Create a Row-ID by joining the ids with ':'.
	 */
	public static String createRowID( String[] ids )
	{
		// Example: {"12","3"} builds ":12:3" and the leading ':' is cut to give "12:3"; an empty
		// array gives "".
		String result = "";
		for (String id : ids) {
			result += ":" + id;
		}
		if (result.length() < 2) 
			return result;
		return result.substring(1);
	}

	/**
	 * Query a URI and read the data into a database format.
	 * 
	 * @param nativeColumns - used if columnDefinition is null, maps native column names to output names.
	 * @param nativeDataMode - used if columnDefinition is null, the forced data modes of the columns.
	 */
	public static Database doQueryUri( 
			Context context, 
			Definitions definition,
			DatabaseDefinitionColumns columnDefinition,
			Map<String,String> nativeColumns,
			Map<String,Integer> nativeDataMode,
			Uri uri,
			int detail,
			int start,
			int count )
	{
		// Prepares the result data structure.
		Database database = new Database();

		// The URI is required for querying the data.
		if( uri == null ) {
			log.warning( "Can't open database with null URI: "+database.mTarget );
			database.mError = "Failed.";
			return database;
		}
		
		Cursor cursor = null;
		try {
			// The table's stored WHERE clause, if any, filters the query; an empty clause is
			// passed as null, so all rows come back.
			String filter = null;
			if ((definition != null) && (columnDefinition != null)) {
				filter = definition.getTableWhereClauses().get( columnDefinition );
			}
			cursor = queryCursor( context, uri, null, TextUtils.isEmpty(filter)?null:filter );

			// Access the required information.
			
			Map<String,String> map;
			Map<String,Integer> dataMode;
			String[] indexColumns;
			// Without a column definition, the caller's maps are used and null ones are replaced
			// by empty maps. There are then no index columns, so every row ID is empty.
			if (columnDefinition != null) {
				map = columnDefinition.getNativeColumnsMap();
				dataMode = columnDefinition.getForcedDataModes();
				indexColumns = columnDefinition.getIndexColumns();
			}
			else {
				map = (nativeColumns != null) ? nativeColumns : new HashMap<String,String>();
				dataMode = (nativeDataMode != null) ? nativeDataMode : new HashMap<String,Integer>();
				indexColumns = new String[0];
			}
			if ((map == null) || (dataMode == null))
				throw new ServiceException("Missing column definition.");

			// Read all rows.
			
			Row[] rows = null;
			// The result array is sized for every cursor row but filled from index 0, starting at
			// cursor position start. A start at or beyond the row count leaves the rows null.
			int rowCount = cursor.getCount(); 
			int offsetStart = 0;
			if ((rowCount > 0) && (start < rowCount)) {
				rows = new Row[rowCount];
				database.mRows = rows;
	
				if (start <= 0) 
					cursor.moveToFirst();
				else
					cursor.moveToPosition( start );
		        
				int writeOffset = 0;
		        
		        // A negative count reads to the end of the cursor. Otherwise count is decremented
		        // per row, so a count of 0 reads nothing.
		        while( true ) {
		        	if (count >= 0) {
			        	if (count == 0) 
			        		break;
			            count --;
		        	}
		            	
		            offsetStart ++;
		            Row row = readRow( uri, cursor, detail, map, dataMode, indexColumns );
	        		rows[writeOffset++] = row;
					if (! cursor.moveToNext())
						break;
		        } 
			}
	        database.mRowCount = rowCount;

	        // Reduce unused array elements.
	        if ((rows != null) && (rowCount > offsetStart * 2)) {
		        // The array is trimmed only when more than half of it is unused. With 10 rows and
		        // count 3, 3 rows are read and 10 > 6, giving a 3-element array. With count 6, 10
		        // > 12 fails and 4 trailing null slots remain.
		        Row[] mirror = rows;
		        rows = new Row[ offsetStart ];
		        int writeOffset = 0;
		        for( int src = 0, c = mirror.length; src < c; src++ ) {
		        	if (mirror[src] != null)
		        		rows[writeOffset++] = mirror[src];
		        }
	        }
			
	        // Return the table content.
	        database.mRows = rows;
		}
		catch( ServiceException x ) {
			// Errors are not rethrown; callers detect failure through mError on the returned
			// Database.
			log.warning( "Error reading database " + uri.toString() + " : " + x.getLocalizedMessage() );
			x.getStackTrace();
			database.mError = x.getMessage();
		}
		catch( Exception x ) {
			log.warning( "Error reading database " + uri.toString() + " : " + x.getLocalizedMessage() );
			x.getStackTrace();
			
			database.mError = x.getMessage();
			// An exception without a message falls back to toString(), so mError is set on every
			// failure.
			if (database.mError == null ) {
				x.getStackTrace();
				database.mError = x.toString();
			}
		}
		finally {
			// The cursor is closed on every path once it has been opened.
			if (cursor != null)
				cursor.close();
		}

		return database;
	}
	

	private static Row readRow( 
			Uri uri, 
			Cursor cursor, 
			int detail,
			Map<String,String> columnsMap,
			Map<String,Integer> columnDataModes,
			String[] indexColumns )
	throws ServiceException
	{
		// The row ID joins the index column values through createRowID. An IllegalStateException
		// while reading them leaves the ID empty.
		String id = "";
		try {
			int columnCount = indexColumns.length;
			String[] ids = new String[ columnCount ];
			for( int index = 0; index < columnCount; index ++ ) {
				ids[index] = cursor.getString( cursor.getColumnIndex( indexColumns[index] ) );
			}
			id = createRowID(ids);
		}
		catch( IllegalStateException x ) {
			; // Empty string.
		}
		
		if (id == null)
			throw new ContentProviderServiceQueryException( 
				String.format( "Missing column \"%s\" for \"%s\".", indexColumns, uri ), null );
			
		Row row = new Row();
		row.mRowID = id;

		int colCount = cursor.getColumnCount();
		// There is one slot per cursor column, by position. Slots stay null for skipped columns,
		// and at LEVEL_ROW_ID all stay null and only the ID is filled.
		row.mColumnValues = new Entry[colCount];
		
		for (int i = 0; i < colCount; i++) {
			String columnName = cursor.getColumnName(i); 

			if (detail != Definitions.LEVEL_ROW_ID) {
		
				// At LEVEL_DEFINED_COLUMNS, only columns mapped by the definition appear, under
				// their mapped names. Other levels keep unmapped columns under their native names,
				// and LEVEL_RAW_COLUMNS always uses native names.
				String typeColumnName = columnsMap.get(columnName);
				int natureExpectedType = ServiceRequestParameterHelper.getColumnDataMode( columnDataModes, columnName, typeColumnName );

				// Select the correct output name:
				if (typeColumnName == null) {
					if (detail == Definitions.LEVEL_DEFINED_COLUMNS)
						continue;
					typeColumnName = columnName;
				}

				if (detail == Definitions.LEVEL_RAW_COLUMNS) {
					typeColumnName = columnName;
				}

				byte[] blobData = null;
				String stringData = null;

				// Use the column name definition whether the data shall be accessed as blob or string.
				
				if (Definitions.isBase64Blob(natureExpectedType)) {
					// The data mode picks which accessor to try first. If it throws, the other is
					// tried and the mode is switched to match, and the error is raised only when
					// both fail.
					try {
						blobData = cursor.getBlob( i );
					}
					catch( Exception x ) {
						
						try {
							stringData = cursor.getString( i );
							natureExpectedType = Definitions.DATA_MODE_STRING;
						}
						catch( Exception e ) {
							throw new ContentProviderServiceQueryException( 
									"Could not access value for column " + columnName + " in "+uri.toString(), x );
						}
					}
				}
				else {
					try {
						stringData = cursor.getString( i );
					}
					catch( Exception x ) { 

						try {
							blobData = cursor.getBlob( i );
							natureExpectedType = Definitions.DATA_MODE_BASE64BLOB;
						}
						catch( Exception e ) {
							throw new ContentProviderServiceQueryException( 
									"Could not access value for column " + columnName + " in "+uri.toString(), x );
						}
					}
				}
				// A missing string value becomes an empty string; blob data is passed on as read.
				if (stringData == null) 
					stringData = "";

				// The column may have changed the nature of the database column.
				
				Entry entry = (Definitions.isBase64Blob(natureExpectedType)) 
						? Entry.createBlob( typeColumnName, blobData ) 
						: Entry.createString( typeColumnName, stringData );

				if (row.mColumnValues != null)
					row.mColumnValues[i] = entry;
			}
		} 
		
		return row;
	}

	/**
	 * Query URI and return cursor.
	 * @throws ContentProviderServiceQueryException
	 */
	private static Cursor queryCursor( 
			Context context, 
			Uri uri, String[] columns, String filter )
			throws ContentProviderServiceQueryException
	{
		Cursor cursor;

		// Prepare the cursor.
		
		try {
	        // With no projection, the provider returns all its columns. Both a failing query and a
	        // null cursor become ContentProviderServiceQueryInvalidUriException.
	        cursor = context.getContentResolver().query( uri, columns, filter, null, null );
		}
	    catch( Exception x ) {
				throw new ContentProviderServiceQueryInvalidUriException( 
						String.format( "Failed to access content URI (%s,%s,%s)", uri, columns, filter ), x );
	    }

		if (cursor == null)
			throw new ContentProviderServiceQueryInvalidUriException( 
				"Content URI not available in " + uri.toString(), null );

		return cursor;
	}

	/**
	 * Define the database content infos. 
	 */
	public Entry[] createDatabaseInfos( Uri uri, DatabaseDefinitionColumns columnFilter )
	{
		// Entries are added in a fixed order: uri, views, twigs, the MediaStore flag, column
		// mappings, then one ID entry per index column.
		Vector<Entry> list = new Vector<Entry>();
		Map<String, Uri> viewList = mDefinitions.getViews().get(uri);
		Map<String, DatabaseDefinitionTwig> twigList = mDefinitions.getTwigs().get(uri);
		boolean isMediaStoreTable = ServiceRequestParameterHelper.isMediaTable(mDefinitions, uri);

		Map<String, String> columnsUsed = columnFilter.getColumnsMap();

		addUriEntry( list, uri );
		if (viewList != null) {
			// This entry pairs an empty view name with the table URI itself, and it is added only
			// when the table has named views.
			addViewEntry( list, "", uri); //be like others => also add a standard view
			for (String view : viewList.keySet()) {
				addViewEntry( list, view, viewList.get(view));
			}
		}
		if (twigList != null) {
			for (String twig : twigList.keySet()) {
				addTwigEntry( list, twig );
			}
		}
		if (isMediaStoreTable) {
			addMediaStoreEntry( list );
		}
		if (columnsUsed != null) {
			for (String column : columnsUsed.keySet()) {
				addColumnEntry( list, column, columnsUsed.get(column) );
			}
		}
		// ID entries carry the native name of each index column, looked up in the native columns
		// map.
		for (String column : columnFilter.getIndexColumns()) {
			String nativeName = columnFilter.getNativeColumnsMap().get(column);
			addIndexColumnEntry( list, nativeName );
		}
		
		return list.toArray( new Entry[list.size()] );
	}
	
	private void addIndexColumnEntry( Vector<Entry> list, String columnName )
	{
		list.add( Entry.createString( INFO_NAME_ID, columnName ));
	}
	
	private void addColumnEntry( Vector<Entry> list, String column, String destinationName  )
	{
		list.add( Entry.createString( INFO_NAME_COLUMN+column, destinationName ));
	}
	
	private void addUriEntry( Vector<Entry> list, Uri mUri )
	{
		list.add( Entry.createString( INFO_NAME_URI, mUri.toString() ));
	}
	
	private void addViewEntry( Vector<Entry> list, String name, Uri viewUri  )
	{
		list.add( Entry.createString( INFO_NAME_VIEW+name, viewUri.toString() ));
	}
	
	private void addTwigEntry( Vector<Entry> list, String twig )
	{
		list.add( Entry.createString( INFO_NAME_TWIG, twig ));
	}
	private void addMediaStoreEntry( Vector<Entry> list )
	{
		// The flag's value is the text "true".
		list.add( Entry.createString( INFO_NAME_MEDIA, Boolean.valueOf(true).toString() ));
	}

}
