package com.obtazo.android.neroconnect.services.contentproviderservice;

import android.net.Uri;
import android.text.TextUtils;

import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionColumns;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.DatabaseDefinitionTwig;
import com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions.Definitions;
import com.obtazo.android.neroconnect.services.contentproviderservice.exceptions.ContentProviderServiceException;
import com.obtazo.android.serializer.StringUtils;
import com.obtazo.android.webservice.exception.ServiceException;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * 
 * Helper class for constructing a content resolver URI based on service request parameters
 * 
 */
public class ServiceRequestParameterHelper {
    /** Database column definitions used with the request */
    protected DatabaseDefinitionColumns mColumnDefinition;
    /** Database URI */
    protected Uri mUri;

    /** Logger */
    public static Logger log = Logger.getLogger(ServiceRequestParameterHelper.class.getSimpleName());

    /**
     * Constructor
     * 
     * @param definitions Database definitions to be used
     * @param target Database target and parameters to be used with the request
     * @throws ServiceException 
     */
    public ServiceRequestParameterHelper(Definitions definitions,
                                         String target) throws ServiceException {
        // An empty target cannot name a database, so it is rejected before splitting.
        if ((null == target) || (0 == target.length())) {
            throw new ContentProviderServiceException("Missing target information",
                                                      null);
        }

        mUri = null;
        // The target has the form database/view/index/twig. Only the first part is required, and
        // it selects the table.
        String[] cutTarget = StringUtils.splitString(target, "/");
        String serviceUriString = cutTarget[0];

        String view = null;
        String index = null;
        String twig = null;
        DatabaseDefinitionTwig twigDefinition = null;

        Uri databaseUri = definitions.getDatabaseTables().get(serviceUriString);
        if (null == databaseUri) {
            throw new ServiceException("Undefined URI for database "
                                        + serviceUriString);
        }

        mUri = databaseUri;
        mColumnDefinition = definitions.getTableColumns().get(serviceUriString);

        // Handle static url from definitions
        String baseUri = definitions.getDefaultUriParams().get(databaseUri);
        // A default URI parameter overrides view, index and twig handling. A bare database name
        // appends the default path. Otherwise, every given part after the first is appended as is,
        // and the table's column definitions are kept.
        if (null != baseUri) {
            int uriPathOffset = 0;
            if (1 == cutTarget.length) {
                cutTarget = StringUtils.splitString(baseUri,
                                                    "/");
            }
            else {
                uriPathOffset = 1;
            }
            for (int part=uriPathOffset; part < cutTarget.length; part++) {
                mUri = Uri.withAppendedPath(mUri, cutTarget[part]);
            }
            return;
        }
        
        if (1 < cutTarget.length) {
            view = cutTarget[1];
        }

        if (2 < cutTarget.length) {
            index = cutTarget[2];
        }

        if (3 < cutTarget.length) {
            twig = cutTarget[3];
        }

        // determine view to be used (resp. sub folder ('view') for this database)
        if ((null != view) && (0 != view.length())) {
            Map<String, Uri> views = definitions.getViews().get(databaseUri);
            if (null == views) {
                throw new ServiceException("Undefined view for database "
                            + serviceUriString);
            }

            // A view replaces the table URI rather than extending it. Its column definitions stay
            // those of the table.
            mUri = views.get(view);
            if (null == mUri) {
                throw new ServiceException("Undefined view for database "
                            + serviceUriString);
            }
        }

        // determine twig to be used for this request
        if (false == TextUtils.isEmpty(twig)) {
            Map<String, DatabaseDefinitionTwig> twigs = definitions.getTwigs().get(databaseUri);
            if (null == twigs) {
                throw new ServiceException("Undefined twig for database "
                            + serviceUriString);
            }

            twigDefinition = twigs.get(twig);
            if (null == twigDefinition) {
                throw new ServiceException("Undefined twig for database "
                            + serviceUriString);
            }

            // A twig addresses data below a single row, so an index is required.
            if (TextUtils.isEmpty(index)) {
                throw new ContentProviderServiceException("Please set a rowID for this twig.",
                                                          null);
            }
            if (null == twigDefinition) {
                throw new ContentProviderServiceException("unknown twig " + twig,
                                                          null);
            }
        }

        if (null == twigDefinition) {
            if (!TextUtils.isEmpty(index)) {
                mUri = Uri.withAppendedPath(mUri, index);
            }
        } else {
            // The order of the segments depends on the twig. A following index gives
            // items/5/parts, otherwise the result is items/parts/5.
            if (twigDefinition.isFollowingIndex()) {
                mUri = Uri.withAppendedPath(mUri, index);
            }
            mUri = Uri.withAppendedPath(mUri, twigDefinition.getTwig());
            // Requests against a twig use the twig's own columns instead of the table's.
            mColumnDefinition = twigDefinition;

            if (!twigDefinition.isFollowingIndex()) {
                mUri = Uri.withAppendedPath(mUri, index);
            }
        }
    }

    /**
     * Verifies if the given Uri belongs to MediaStore
     * 
     * @param definitions Database definitions 
     * @param uri Uri to be verified
     * @return True if Uri belongs to MediaStore
     */
    public static boolean isMediaTable(Definitions definitions, Uri uri) {
        // Matching uses Uri equality against each media URI. A sub-path of a media table does not
        // match.
        for (Uri mediaUri : definitions.getMediaUris()) {
            if (mediaUri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Utility function to extract column data type from a map containing 
     * column data modes. Generates service exception if the mode defined for the column is invalid.
     *
     * @param forcedDataModes Column data mode definitions
     * @param columnName Column name used with database query
     * @param originalColumnName Column name used with service API
     * @return Data mode. Default is 1, or 0 if both column names are set
     * @throws ServiceException (Invalid column mode definition)
     */
    static int getColumnDataMode(Map<String, Integer> forcedDataModes,
            String columnName,
            String originalColumnName) throws ServiceException {
        // The default mode is 1. It becomes 0 when a provider name was found and the service name
        // is also set. Forced modes are looked up by provider name, or by the service name when no
        // mapping exists.
        int dataModeFlags = 1;
        if (null == columnName) {
            columnName = originalColumnName;
        } else if (null != originalColumnName) {
            dataModeFlags = 0;
        }

        final Iterator<String> iter = forcedDataModes.keySet().iterator();
        while (iter.hasNext()) {
            final String columnModeName = iter.next();

            if (columnModeName.equals(columnName)) {
                try {
                    dataModeFlags = forcedDataModes.get(columnModeName);
                    break;
                } catch (NullPointerException e) {
                    ServiceRequestParameterHelper.log.warning("Invalid data mode definition for " + columnModeName
                                + " searching for \""
                                + columnName
                                + "\"/\""
                                + originalColumnName
                                + "\"");
                    throw new ServiceException("Invalid column mode definition.");
                }
            }
        }
        return dataModeFlags;
    }
}
