/*
 * Builds a send intent to the support address with a tagged subject and an optional attachment,
 * then opens it through a chooser.
 */
package com.obtazo.uicommon.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obtazo.commonandroid.R;

import java.util.ArrayList;

/**
 * Opens the feedback screen: the user's mail app with a message to the support address, its
 * subject tagged with the app's tags and, when given, the exported log attached.
 */
public class FeedbackManager {
    private static final String SUPPORT_ADDRESS = "support@vendor.example";
    private static FeedbackManager sInstance;

    /**
     * Created on first use; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized FeedbackManager getInstance() {
        if (sInstance == null) {
            sInstance = new FeedbackManager();
        }
        return sInstance;
    }

    public void showFeedbackActivity(Context context, ArrayList<String> tags) {
        showFeedbackActivity(context, tags, null);
    }

    public void showFeedbackActivity(Context context, ArrayList<String> tags, Uri attachment) {
        Intent send = new Intent(Intent.ACTION_SEND);
        // Without an attachment, the rfc822 type points the chooser at mail apps; with one, the
        // type declares the attachment a zip.
        send.setType(attachment == null ? "message/rfc822" : "application/zip");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_ADDRESS});
        // For example, tags [app, android] give "[app][android] " before the subject text, and an
        // empty list gives "[] ".
        send.putExtra(Intent.EXTRA_SUBJECT, "[" + TextUtils.join("][", tags) + "] "
                + context.getString(R.string.uicommon_feedback_subject));
        if (attachment != null) {
            send.putExtra(Intent.EXTRA_STREAM, attachment);
            // Lets the receiving app read the attachment URI without holding its own permission on
            // it.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(send, context.getString(R.string.uicommon_feedback_subject));
        // Needed when the context is not an activity, such as the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
