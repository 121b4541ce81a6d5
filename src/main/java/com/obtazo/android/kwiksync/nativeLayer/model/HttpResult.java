/*
 * Holds the outcome of one HTTP call for the native layer: a status code, a body, a progress
 * fraction and, for size queries, a file size. A result is either Normal or GetFileSize, and only
 * the factory method sets the GetFileSize kind. getResult folds everything into one long: the size
 * for size queries, the status code on success, or a mapped error-code value otherwise.
 * toErrorString gives text only for codes outside 200–299.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

import java.util.Locale;

public class HttpResult {

	public enum ResultType {
		Normal, GetFileSize
	}

	private ResultType resultType;

	public int HttpStatusCode;
	public String ResponseBody;

	public float Progress;

	private long fileSize;

	// error code = timeout
	private static final int STATUS_TIMEOUT = -1;

	private static final int STATUS_SUCCESS_MIN = 200;
	private static final int STATUS_SUCCESS_MAX = 299;

	
	public HttpResult() {
		resultType = ResultType.Normal;
		// The default status of 400 falls outside 200–299, so a result never given a code counts
		// as failed.
		HttpStatusCode = 400;
		Progress = 0.0f;
		fileSize = 0;
	}

	public HttpResult(int httpStatusCode, String responseBody) {
		this();
		HttpStatusCode = httpStatusCode;
		ResponseBody = responseBody;
	}

	public HttpResult(int httpStatusCode, String responseBody, float progress) {
		this(httpStatusCode, responseBody);
		Progress = progress;
	}

	public static HttpResult createGetFileSizeResult(int httpStatusCode,
			long fileSize) {
		HttpResult result = new HttpResult(httpStatusCode, "");
		result.resultType = ResultType.GetFileSize;
		result.fileSize = fileSize;

		return result;
	}

	public boolean isSuccessful() {
		return HttpStatusCode >= STATUS_SUCCESS_MIN
				&& HttpStatusCode <= STATUS_SUCCESS_MAX;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public long getFileSize() {
		return fileSize;
	}

	@Override
	public String toString() {
		return String.format(Locale.US,
				"StatusCode: %s, Progress: %f, FileSize: %d, ResponseBody: %s",
				HttpStatusCode, Progress, fileSize, ResponseBody);
	}

	public String toErrorString(){
        String result = "";

        if(!isSuccessful()){
            result = toString();
        }

        return result;
    }

    public long getResult(){
        long result = HttpStatusCode;

        switch (resultType){
            case Normal:
                // For example, 200 is returned as 200 itself, while 404 is returned as the value
                // of http_file_not_exist.
                result = isSuccessful() ? HttpStatusCode : getConvertedErrorCode().getValue();
                break;

            case GetFileSize:
                // Size queries return the size without checking isSuccessful, so the status code
                // is not part of this result.
                result = getFileSize();
                break;
        }

        return result;
    }

	/**
	 * Maps a failed status to an ErrorCode. Any code not listed, including a 2xx code, falls back
	 * to cot_error_start.
	 */
	private CEnumObject.ErrorCode getConvertedErrorCode() {

		CEnumObject.ErrorCode errorCode;

		switch (HttpStatusCode) {

		// specific http status code
		case 507: // Insufficient Storage
			errorCode = CEnumObject.ErrorCode.not_enough_space;
			break;

		case 504: // Gateway Timeout
		case 408: // Request Time-out
		case STATUS_TIMEOUT:
			errorCode = CEnumObject.ErrorCode.timeout;
			break;
		case 404: // Not found
			errorCode = CEnumObject.ErrorCode.http_file_not_exist;
			break;

		case 410: // Gone
			errorCode = CEnumObject.ErrorCode.http_disk_not_exist;
			break;

		case 409: // Conflict
			errorCode = CEnumObject.ErrorCode.http_file_read_error;
			break;

		case 401: // Unauthorized
			errorCode = CEnumObject.ErrorCode.http_unauthorized;
			break;

		case 511: // Network Authentication Required
		case 403: // Forbidden
		case 407: // Proxy Authentication Required
			errorCode = CEnumObject.ErrorCode.access_denied;
			break;

		case 599: // Network Connect Timeout Error
			errorCode = CEnumObject.ErrorCode.http_server_error;
			break;
		case 499: // Client Closed Request (nginx)
			errorCode = CEnumObject.ErrorCode.http_request_error;
			break;
		case 598: // Network read timeout error
			errorCode = CEnumObject.ErrorCode.timeout;
			break;
		default:
			errorCode = CEnumObject.ErrorCode.cot_error_start;
			break;
		}

		return errorCode;
	}
	
	
	

}
