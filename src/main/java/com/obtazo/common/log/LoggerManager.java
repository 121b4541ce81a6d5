/*
 * Manages on-device logging: it configures log4j once to write to a timestamped file in a log
 * folder under the app's cache directory, records device details beside it, and later reads,
 * prunes and zips those files. getLoggerInstance must run first, since it creates the folder and
 * file through initLog; ClearCacheFile, GetLogContent, GetLogFiles and exportLogToZipFile then
 * work on whatever files that folder holds. The static logger and the shared date format are the
 * state the methods share, and that format both names new files and parses their ages back out of
 * the names.
 */
package com.obtazo.common.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.utils.ZipUtils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerManager {
    /**
     * Skipped explicitly by the cleanup, so the one-time device report is never deleted.
     */
    private static final String deviceFileName="deviceInfo_v1.txt";
    private static final String logFolderName="log";
    private static final String logFileName="_debug.txt";
    private static final String tempLogFileName="_temp.txt";
    private static final String crashLogFileName="_crash.txt";
    private static Logger logger;
    /**
     * Fourteen-digit timestamp used as the prefix of every debug, crash and temp file name, which
     * is what lets ClearCacheFile read a file's age from its name.
     */
    private static SimpleDateFormat logfileNameFormat=new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH);
    /**
     * Age limit for ClearCacheFile, counted in calendar days back from now.
     */
    private static int  SDCARD_LOG_FILE_SAVE_DAYS = 7;
    /**
     * Line budget GetLogContent uses when it is called with zero.
     */
    static  final int defaultLogContentLines=1000;

    private static  File GetCacheFolder(Context ctx)
    {
        File cacheFolder;
        cacheFolder= ctx.getExternalCacheDir();

        // Falls back to the internal cache when external storage gives no directory, such as when
        // it is not mounted.
        if (cacheFolder==null) cacheFolder=ctx.getCacheDir();

        return cacheFolder;
    }

    private static  String GetLogFolder(Context ctx)
    {
        File logFolder=GetCacheFolder(ctx);
        if (logFolder==null) return  "";
        // The trailing separator lets callers append a bare file name; the empty string returned
        // above lets callers test for a missing cache folder by its length.
        return   logFolder+ File.separator+ LoggerManager.logFolderName+File.separator;
    }

    private static String getLogPath(Context ctx)
    {

        Date date=new Date((System.currentTimeMillis()));
        String stime=logfileNameFormat.format(date);
        // The name comes from the current time to the second, so two calls within the same second
        // yield the same path.
        return   GetLogFolder(ctx)+stime+ LoggerManager.logFileName;
    }

    public static String getCrashLogPath(Context ctx)
    {

        Date date=new Date((System.currentTimeMillis()));
        String stime=logfileNameFormat.format(date);
        // The folder is not created here, so it exists only after initLog has run.
        return   GetLogFolder(ctx)+stime+ LoggerManager.crashLogFileName;
    }

    public static String getTempLogPath(Context ctx)
    {

        Date date=new Date((System.currentTimeMillis()));
        String stime=logfileNameFormat.format(date);
        return   GetLogFolder(ctx)+stime+ LoggerManager.tempLogFileName;
    }



    /**
     * Caches a single logger: the class passed on the first successful call names it and later
     * classes are ignored; if initLog fails the result is null and the next call tries again.
     */
    public static Logger getLoggerInstance(Class clazz,Context ctx)
    {
        if(logger==null && initLog(ctx)) {
             logger = Logger.getLogger(clazz);
        }
        return logger ;
    }

    private  static boolean  initLog(Context ctx)
    {
        LogConfigurator logConfigurator = new LogConfigurator();

        File cacheFolder=GetCacheFolder(ctx);
        if (cacheFolder==null) return   false;
        String  cacheFolderPath=cacheFolder.getAbsolutePath();
        // The cache folder is made before the log folder inside it because mkdir creates only one
        // level and no missing parents.
        if (!cacheFolder.exists()) cacheFolder.mkdir();

        String logFolder=  cacheFolderPath+ File.separator+LoggerManager.logFolderName+File.separator;
        File logParent=new File(logFolder);
        if (!logParent.exists()) logParent.mkdir();

        String logPath=getLogPath(ctx);
        File logFile=new File(logPath);
        // A creation failure is only printed; configuration below still goes ahead with the same
        // path.
        if(!logFile.exists())
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

         try {
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setFileName(logFile.getAbsolutePath());
            logConfigurator.setFilePattern("%d %-5p (%c:%L) %m%n");
            logConfigurator.setRootLevel(Level.DEBUG);
            // Caps the file at 1024 × 1024 × 5 = 5,242,880 bytes and flushes every event so
            // entries reach disk even if the process dies.
            logConfigurator.setMaxFileSize(1024 * 1024 * 5);
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();
            // Runs only after the folders exist, and writes the device report just once per
            // folder.
            LoggerManager.WriteDeviceInfo(ctx);
             return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return  false;
        }
    }

    /**
     * Builds one line per stack frame as class.method, the line number and the word line, ending
     * in CRLF; the exception's message and cause are not included, and an empty trace gives an
     * empty string.
     */
    public  static String getExceptionMessage(Exception e){
        String returnMessage = "";
        StackTraceElement[] traceElement = e.getStackTrace();
        for(int i = 0; i < traceElement.length; i++){
            returnMessage +=traceElement[i].getClassName()+"."+traceElement[i].getMethodName()+"  "+ traceElement[i].getLineNumber()+"line"+"\r\n";
        }
        return returnMessage;
    }



    public static void  ClearCacheFile(Context ctx)
    {
        // The cutoff is seven days before now at the current time of day.
        Date sevenDaysBackDate = getDateBefore();
        String LogPath=GetLogFolder(ctx);
        // An empty folder path means no cache directory, so there is nothing to clean.
        if (LogPath.length()==0) return;
        File  logFolder=new File(LogPath);
        if( !logFolder.exists()) return  ;
        File[] fileList= logFolder.listFiles();//所有日志文件
        for(int i = 0 ; i < fileList.length; i++)
        {
            String fileName = fileList[i].getName();
            if (fileName.equalsIgnoreCase(LoggerManager.deviceFileName))
                continue;
            Date fileDate=null;
            try{
                // parse reads only the leading fourteen digits and ignores the rest, so a debug,
                // crash or temp file parses to its creation time; names without that prefix, such
                // as log.zip, throw and are skipped.
                fileDate=logfileNameFormat.parse(fileName);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                continue;
            }

            if (fileDate!=null && fileDate.before(sevenDaysBackDate))
                fileList[i].delete();//删除超过保存天数的日志文件
        }
    }

    private static Date getDateBefore() {
        Date nowDate=new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(nowDate);
        // Subtracting from the day of month can go below 1; the lenient Calendar rolls that into
        // the previous month, so day 3 minus 7 gives day -4, which resolves to four days before
        // that month's last day.
        now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH)-SDCARD_LOG_FILE_SAVE_DAYS);
        return now.getTime();
    }

    public  static String GetLogContent(int maxLines,Context ctx)
    {

        StringBuilder builder=new StringBuilder();
        // Zero selects the default of 1000 lines.
        if (maxLines==0)
            maxLines=defaultLogContentLines;

        // Every file in the log folder is read, including the device report and any zip, in
        // whatever order listFiles returns.
        File[] logFiles=GetLogFiles(ctx);
        if (logFiles==null) return builder.toString();
        boolean more=false;
        // The count runs across all files, so the budget is shared rather than per file.
        int lineNumber=0;

        for (int i = 0; i < logFiles.length; i++) {
            File log=logFiles[i];

            builder.append("\n Log File:" + log.getAbsolutePath());
            builder.append("\r\n---------------------------------------------->\n\n");
            // Unreadable files still get their header and footer, with no body.
            if (log.canRead()) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(log));
                    try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        builder.append("\n");

                        // The second newline leaves a blank line after each log line.
                        builder.append("\n");

                        // The check follows the append, so one line past the limit is included:
                        // with maxLines 2 the third line is written, then reading stops.
                        if(++lineNumber>maxLines) {
                            more=true;
                            builder.append("\nmore .....\n");
                            break;
                        }
                    }
                    } finally {
                        reader.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            builder.append("<----------------------------------------------\n");
            // Once the current file's footer is closed, a second marker is added and the remaining
            // files are skipped.
            if (more) {
                builder.append("\n more .....\n");
                break;
            }
        }

        return  builder.toString();
    }

    public  static  File[] GetLogFiles(Context ctx)
    {
        String LogPath=GetLogFolder(ctx);
        File  logFolder=new File(LogPath);
        // Returns null when the folder is missing, and an empty array when it holds nothing.
        if( !logFolder.exists()) return  null;
        return  logFolder.listFiles();
    }

    static  void  WriteDeviceInfo(Context ctx)
    {
        String deviceInfoFilePath=GetLogFolder(ctx)+ LoggerManager.deviceFileName;
        File  deviceInfoFile=new File(deviceInfoFilePath);
        // The report is written once; an existing file, even from an older run, is never updated.
        if (deviceInfoFile.exists()) return ;

        String deviceInfoContent=GetDeviceInfo(ctx);
        try {
            RandomAccessFile randomFile=new RandomAccessFile(deviceInfoFile,"rw");
            try {
                // Bytes use the platform default charset; "rw" mode creates the file if it is
                // absent.
                randomFile.write(deviceInfoContent.getBytes());
            } finally {
                randomFile.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    static  String GetDeviceInfo(Context ctx)
    {
        StringBuilder builder=new StringBuilder();
        PackageInfo packageInfo=getPackageInfo(ctx);
        // Version and package lines appear only when the package lookup succeeds; otherwise the
        // text begins with the model line.
        if (packageInfo!=null) {
            builder.append("Version : " + packageInfo.versionName);
            builder.append("\nPackageName : " + packageInfo.packageName);
        }

        builder.append("\nMODEL : " + Build.MODEL);
        builder.append("\nAndroidVersion : " + Build.VERSION.RELEASE);
        builder.append("\nBOARD : " + Build.BOARD);
        builder.append("\nBrand : " + Build.BRAND);
        builder.append("\nDevice : " + Build.DEVICE);
        builder.append("\nDisplay : " + Build.DISPLAY);
        builder.append("\nFingerPrint : " + Build.FINGERPRINT);
        builder.append("\nID : " + Build.ID);
        builder.append("\nProduct : " + Build.PRODUCT);
        builder.append("\nTags : " + Build.TAGS);
        builder.append("\nTime : " + Build.TIME);
        builder.append("\nType : " + Build.TYPE);
        builder.append("\nUser : " + Build.USER);
        builder.append("\n \n \n ");
        return builder.toString();
    }

    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            // Looks up this app's own package with no extra flags; a failed lookup is printed and
            // gives null.
            pi = pm.getPackageInfo(context.getPackageName(), 0);

            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Uri exportLogToZipFile() {
        try {
            String zipPath = LoggerManager.GetLogFolder(BaseApplication.getInstance().getApplicationContext()) + "/log.zip";
            File zip = new File(zipPath);
            // The old zip is removed before the folder is listed, so it is not packed into the new
            // one; the new zip still sits in the folder and shows up in later listings.
            if (zip.exists()) {
                zip.delete();
            }

            File[] files = LoggerManager.GetLogFiles(BaseApplication.getInstance().getApplicationContext());
            if (files != null && files.length > 0) {
                ZipUtils.zipFiles(files, new File(zipPath));
                // Success is judged only by the zip existing afterwards; no files, a missing zip
                // or any exception all give null.
                if (zip.exists()) {
                    return Uri.fromFile(new File(zipPath));
                } else {
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
