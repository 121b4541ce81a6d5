/*
 * Static helpers shared across the app: parsing raw HTTP header text into a map, dp/px and
 * screen-size math with a tablet test, case-insensitive text comparison, reflective field access,
 * and launching apps or their Play Store page. It also detects macOS Finder from the user agent,
 * builds a background-service notification and opens a feedback mail chooser. The class also holds
 * event-name strings, negative error codes, and public static mutable flags that any code in the
 * process can read and change.
 */
package com.obtazo.android.kwiksync.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.milton.http.Request;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CommonUtility {
    public static final String s_event_source_local = "Local(Android)";

    public static final String s_event_target_mac = "Mac";
    public static final String s_event_target_windows = "Windows";

    public static final String s_event_action_put = "Put";
    public static final String s_event_action_remove = "Remove";

    public static final String s_event_Transfer_Start = "TransferStart";
    public static final String s_event_Transfer_Failed = "TransferFailed";
    public static final String s_event_Transfer_Succeed = "TransferSucceed";

    /**
     * Splits on line breaks after turning CRLF into the platform separator, then on ':'. Only
     * lines giving exactly two parts are kept, and keys and values are not trimmed. For example
     * "Depth: 1\r\nHost: pc" gives {"Depth":" 1","Host":" pc"}, while "Host: pc:80" splits into
     * three parts and is skipped. A repeated key keeps its last value, and null or empty input
     * gives an empty map.
     */
    public static Map<String, String> getHeaders(String headerString) {
        Map<String, String> headers = new HashMap<String, String>();
        // convert to Unix EOL if headerString is a Windows one
        if ((headerString != null) && (!headerString.isEmpty())) {
            final String[] headerArray = headerString.replace("\r\n",
                    System.getProperty("line.separator"))
                    .split(System.getProperty("line.separator"));
            for (String header : headerArray) {
                String[] kv = header.split(":");
                if (kv.length == 2) {
                    headers.put(kv[0], kv[1]);
                }
            }
        }
        return headers;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public static int dp2px(Context context, int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds half up for non-negative values: 10 dp at density
        // 2.75 is 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px 的单位 转成为 dp
     */
    public static int px2dp(Context context, int pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 28 px / 2.75 = 10.18, plus 0.5 is 10.68, which casts to 10.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Returns the distance between two points.
     */
    public static int getDistance(Point one, Point another) {
        // Euclidean distance truncated toward zero: (0,0) to (3,4) gives 5, and a distance of 1.9
        // gives 1.
        return (int) Math.sqrt(Math.pow(one.x - another.x, 2) +
                Math.pow(one.y - another.y, 2));
    }

    /**
     * Compare two text case-insensitively
     */
    public static boolean textEquals(String one, String another) {
        boolean result = true;

        // Null and "" count as equal to each other. One empty side with one non-empty side is
        // false.
        if (TextUtils.isEmpty(one) && TextUtils.isEmpty(another)) {
            result = true;
        } else if (!TextUtils.isEmpty(one) && !TextUtils.isEmpty(another)) {
            if (one.equalsIgnoreCase(another)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    public static Object getReflectionField(Class clazz, Object obj, String fieldName) {

        try {
            // getDeclaredField sees only fields declared on clazz itself, not inherited ones. A
            // null return therefore means either a lookup or access failure or a field whose value
            // is null.
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean setReflectionField(Class clazz, Object obj, String fieldName, Object value) {

        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            // Returns true only after the write succeeds. Any failure, including a type mismatch
            // in value, is printed and gives false.
            f.set(obj, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void goToGoogleMarket(Context context, String appName) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appName);

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            // A "&referrer" suffix is cut off before looking up the launch intent. The Play Store
            // fallback still receives the full string. split drops trailing empty strings, so the
            // array is empty only when every piece is empty, for example for "&referrer" itself.
            String[] splitPackage = packageName.split("&referrer");
            if (splitPackage.length > 0) {
                Intent intent = manager.getLaunchIntentForPackage(splitPackage[0]);
                if (intent == null) {
                    goToGoogleMarket(context, packageName);
                    return;
                }
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(intent);
            } else {
                goToGoogleMarket(context, packageName);
            }
        } catch (ActivityNotFoundException e) {
            goToGoogleMarket(context, packageName);
        }
    }

    public static double getScreenInch(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Inches per axis come from pixels divided by dpi. For 1600×2560 px at 320 dpi that is 5
        // and 8, giving a diagonal of about 9.43.
        float x = displayMetrics.widthPixels / displayMetrics.xdpi;
        float y = displayMetrics.heightPixels / displayMetrics.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    public static boolean isTablet(Context context) {
        // With the 1600×2560 example the 9.43-inch diagonal is at least 6.5, so it counts as a
        // tablet.
        return getScreenInch(context) >= 6.5;
    }

    public static float getScale4Tablet(Context context) {
        float scale = 1.0f;
        if (isTablet(context)) {
            // Scales relative to a 6.5-inch screen: 9.43 / 6.5 ≈ 1.45. Non-tablets keep 1.0.
            scale = (float) (getScreenInch(context) / 6.5);
        }

        return scale;
    }

    public static boolean isMacFinder(Request request) {
        String userAgent = request.getUserAgentHeader();
        // Matches the WebDAV client user-agent prefixes checked here. A request without a
        // User-Agent header is not treated as Finder.
        return userAgent != null && (userAgent.startsWith("WebDAVFS/") || userAgent.startsWith("WebDAVLib/"));
    }

    public static void logEvent4TransferStart(String source, String target, String fileType) {
    }

    public static void logEvent4TransferSucceed(String reserve, double speed) {
    }

    public static void logEvent4TransferFailed(String errorMsg, long responseCode) {
    }


    public static final int s_err_run_time = -1;
    public static final int s_err_no_authorize = -2;
    public static final int s_err_bad_request = -3;
    public static final int s_err_io_exp = -4;
    public static final int s_err_conflict = -5;

    public static String consolidate_pc_price = null;
    public static String consolidate_mac_price = null;
    public static boolean consolidatePCPurchased = false;
    public static boolean consolidateMACPurchased = false;

    public static boolean googleplay_init_failed = false;

    public static boolean s_entered_debugmode = false;

    /**
     * The notification a foreground background service shows, on its own low-importance channel
     * (created on API 26 and later).
     */
    public static android.app.Notification createAppBackgroundServiceNotification(Context context, String channelId, String channelName) {
        android.app.NotificationManager manager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Re-creating a channel with an existing id does not
        // duplicate it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new android.app.NotificationChannel(channelId, channelName,
                    android.app.NotificationManager.IMPORTANCE_LOW));
        }
        return new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(com.obtazo.android.kwiksync.R.drawable.notification_stream)
                .setContentTitle(context.getString(com.obtazo.android.kwiksync.R.string.app_name))
                .setContentText(channelName)
                .setOngoing(true)
                .build();
    }

    /**
     * Lets the user write feedback in a mail app of their choice, with the app, its version and the
     * device filled in.
     */
    public static void showFeedbackActivity(Context context) {
        String version = "";
        try {
            // If the package lookup fails, the version stays empty and the subject is still built.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appName = context.getString(com.obtazo.android.kwiksync.R.string.app_name);
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps and leaves the
        // recipient empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(com.obtazo.android.kwiksync.R.string.kwiksync_feedback_subject, appName, version));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(com.obtazo.android.kwiksync.R.string.kwiksync_feedback_body,
                android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, android.os.Build.VERSION.RELEASE));
        Intent chooser = Intent.createChooser(intent, context.getString(com.obtazo.android.kwiksync.R.string.common_feedback));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // Android throws.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
