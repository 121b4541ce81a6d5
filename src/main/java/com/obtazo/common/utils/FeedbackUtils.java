/*
 * Opens the feedback screen with a fixed one-item list, passing the URI from
 * LoggerManager.exportLogToZipFile only when that export returns non-null.
 */
package com.obtazo.common.utils;

import android.content.Context;
import android.net.Uri;

import com.obtazo.common.log.LoggerManager;
import com.obtazo.uicommon.feedback.FeedbackManager;

import java.util.ArrayList;

public class FeedbackUtils {
    public static void openFeedback(Context context) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("NWFS");
        Uri uri = LoggerManager.exportLogToZipFile();
        if (uri == null) {
            FeedbackManager.getInstance().showFeedbackActivity(context, arrayList);
        } else {
            FeedbackManager.getInstance().showFeedbackActivity(context, arrayList, uri);
        }
    }
}
