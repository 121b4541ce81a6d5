/*
 * Holds the string constants used as event names, bundle keys and bundle values when analytics
 * events are logged. EVENT_ID_ constants name events, PARAMETER_ constants and
 * ACTION_WEBDAV_OPERATION are keys, and VALUE_ constants plus the remaining ACTION_ strings are
 * what gets stored under those keys. GAManager combines them into logged events.
 */
package com.obtazo.analytics;

public class AnalyticsKeys {

    /**
     * Despite the ACTION_ prefix this is a bundle key; under it GAManager stores either a
     * destination value or a caller-supplied operation name.
     */
    public static final String ACTION_WEBDAV_OPERATION = "Operation";
    /**
     * Stored under PARAMETER_TRANSFER_RESULT or PARAMETER_WEBDAV_RESULT; ACTION_FAILED is also the
     * fallback when a WebDAV result is empty.
     */
    public static final String ACTION_SUCCESSFULLY = "successfully";
    public static final String ACTION_FAILED = "failed";

    /**
     * Destination values that sendWebDavOperation picks by matching a client identifier string.
     */
    public static final String VALUE_TRANSFER_TO_ANDROID = "Transfer_To_Android";
    public static final String VALUE_TRANSFER_TO_WINDOWS = "Transfer_To_Windows";
    public static final String VALUE_TRANSFER_TO_MAC = "Transfer_To_Mac";
    public static final String VALUE_TRANSFER_TO_DESKTOP = "Transfer_To_Desktop";
    public static final String VALUE_TRANSFER_TO_MEDIA_HOME = "Transfer_To_MediaHome";

    public static final String VALUE_COPY = "Copy";
    public static final String VALUE_DELETE = "Delete";
    public static final String VALUE_MOVE = "Move";
    public static final String VALUE_CREATE_FOLDER = "Create_Folder";

    public static final String VALUE_NETWORK_ERROR = "Network_Error";
    public static final String VALUE_USER_CANCEL = "User_Cancel";
    public static final String VALUE_READ_PERMISSION = "Read_Permission";
    public static final String VALUE_WRITE_PERMISSION = "Write_Permission";
    public static final String VALUE_FILE_NOT_FOUND = "File_Not_Found";

    public static final String PARAMETER_WEBDAV_RESULT = "WebDav_Result";
    public static final String PARAMETER_WEBDAV_ERROR = "WebDav_Error";
    public static final String PARAMETER_TRANSFER_ERROR = "Transfer_Error";
    public static final String PARAMETER_CONNECT_TYPE = "Connect_Type";
    public static final String PARAMETER_TRANSFER_SOURCE = "Transfer_Source";
    public static final String PARAMETER_TRANSFER_TARGET = "Transfer_Target";
    public static final String PARAMETER_TRANSFER_RESULT = "Transfer_Result";
    public static final String PARAMETER_AUDIO_NUMBER = "Number_Audio";
    public static final String PARAMETER_IMAGE_NUMBER = "Number_Image";
    public static final String PARAMETER_VIDEO_NUMBER = "Number_Video";
    public static final String PARAMETER_NUMBER = "Number";

    /**
     * VALUE_QR and VALUE_WIFI are the two connection types sendTransferStart chooses between under
     * PARAMETER_CONNECT_TYPE.
     */
    public static final String VALUE_QR = "QR";
    public static final String VALUE_WIFI = "WiFi";
    public static final String VALUE_PC = "PC";
    public static final String VALUE_MAC = "MAC";
    public static final String VALUE_NMH = "NMH";
    public static final String VALUE_ANDROID = "Android";
    public static final String VALUE_IOS = "iOS";

    public static final String PARAMETER_FILE_TYPE = "File_Type";
    public static final String PARAMETER_WEBDAV_SOURCE = "WebDav_Source";
    public static final String PARAMETER_WEBDAV_TARGET = "WebDav_Target";

    /**
     * Event names passed to logEvent; success and failure of a transfer share
     * EVENT_ID_TRANSFER_END and are told apart by the PARAMETER_TRANSFER_RESULT value.
     */
    public static final String EVENT_ID_WEBDAV = "WebDav";
    public static final String EVENT_ID_TRANSFER_START = "Transfer_Start";
    public static final String EVENT_ID_TRANSFER_END = "Transfer_End";


}
