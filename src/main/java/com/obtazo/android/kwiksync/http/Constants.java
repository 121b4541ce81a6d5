/*
 * Holds the shared constants of the local HTTP file-transfer API: key names for device and
 * permission values, URL templates, numeric response codes, HTTP header names and JSON field
 * names. The URL constants are format patterns and need a host and port filled in before use. The
 * nested classes group the values by where they appear in a request or response.
 */
package com.obtazo.android.kwiksync.http;

public class Constants {
    public static final String KEY_DEVICE_NAME = "key_device_name";
    public static final String KEY_DEVICE_TYPE = "key_device_type";
    public static final String KEY_DEVICE_KEY = "key_device_key";
    public static final String KEY_PERMISSION = "key_permission";
    public static final String KEY_PERMISSION_TOAST = "key_permission_toast";


    public static final String LOCAL_HOST = "http://%1s:%2s";
    public static final String LOCAL_API_VERSION = "v1";

    public static final String LOCAL_URL_PREFIX = LOCAL_HOST;

    public static final String LOCAL_URL_CHUNK_UPLOAD = LOCAL_HOST + "/filedrop/" + LOCAL_API_VERSION + "/upload";
    public static final String LOCAL_URL_INIT_UPLOAD = LOCAL_HOST + "/filedrop/" + LOCAL_API_VERSION + "/create";

    /**
     * HttpResponse starts every envelope with RESPONSE_CODE_OK, so 0 is what a client sees unless
     * a handler sets another code.
     */
    public static final int RESPONSE_CODE_OK = 0;
    public static final int RESPONSE_CODE_UNKNOWN = -1;
    public static final int RESPONSE_CODE_LACK_OF_TRAFFIC = 627;

    /**
     * Defined error code.
     */
    public static class Response {
        /**
         * Ok has the same value as RESPONSE_CODE_OK. The error codes run from 1002 to 1008, are
         * all distinct, and are listed out of numeric order.
         */
        public static final int Ok = 0;
        public static final int No_Enough_Space = 1002;
        public static final int Function_Not_Exist = 1004;
        public static final int Unknown = 1007;
        public static final int IO_ERROR = 1008;
        public static final int Invalid_Param = 1003;
        public static final int No_Read_Permission = 1005;
        public static final int No_Write_Permission = 1006;
    }

    /**
     * Constants of request http header key.
     */
    public static class Header {
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String CHARSET = "charset";
        public static final String CONTENT_LENGTH = "Content-Length";
        public static final String CONTENT_RANGE = "Content-Range";
        public static final String CONNECTION = "Connection";
        public static final String AUTHORIZATION = "Authorization";
        public static final String CLIENT_VERSION = "Client-Version";

        /**
         * These names are not standard HTTP headers, so both ends of a connection have to agree on
         * them.
         */
        public static final String PACKAGE_NAME = "Package-Name";
        public static final String MARKET_CHANNEL = "Channel";
        public static final String UNIQUE_ID = "Unique-Id";
        public static final String DEVICE_ID = "Device-Id";
    }

    /**
     * Constants of request and response sub json key.
     */
    public static class Key {
        /**
         * Several values here ("result", "code", "msg", "save_path") equal the ones in JsonKey, so
         * either constant reads or writes the same JSON field.
         */
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String RESULT = "result";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String SIZE = "size";
        public static final String HASH = "hash";
        public static final String VERSION = "version";
        public static final String UPLOAD_ID = "upload_id";
        public static final String DOWNLOAD_URL = "download_url";
        public static final String SAVE_PATH = "save_path";
        public static final String UNIQUE_ID = "unique_id";
        public static final String KEY = "key";
        public static final String LAST_MODIFY = "last_modify";
        public static final String LAST_ACCESS = "last_access";
        public static final String CONTENT = "content";
        public static final String MIME_TYPE = "mime_type";
        public static final String IMAGES = "images";
        public static final String SYSTEM = "system";
        public static final String LOG_FILE = "log_file";
        public static final String EMAIL = "email";
        public static final String TIMESTAMP = "timestamp";
    }

    public static class JsonKey {
        public static final String Result = "result";
        public static final String Code = "code";
        public static final String Message = "msg";
        public static final String Count = "count";
        public static final String Devices = "devices";
        /**
         * JSON keys are case-sensitive, so "file_Id" and "task_Id" will not match a field spelled
         * "file_id" or "task_id".
         */
        public static final String File_Id = "file_Id";
        public static final String Files = "files";
        public static final String Index = "index";
        public static final String Save_Path = "save_path";
        public static final String Task_Id = "task_Id";
        public static final String Total = "total";
    }
}
