/*
 * Logging helpers that find calling code by capturing the current stack, and format a frame as
 * file name, line number, class and method. Each public stack method adds one to levelSkip before
 * delegating, so a caller's levelSkip of 0 always means that caller's own frame. Separate helpers
 * log the app's version and find the name of a public static final field from its value.
 */
package com.obtazo.android.common;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class LogHelper {		
	/**
	 * Logs the caller's position at the given android.util.Log priority and also returns the text;
	 * the +1 skips this method's own frame.
	 */
	public static String logSimplePos(int logLevel, String tag, int levelSkip) {
		String pos = getSimplePosition(levelSkip+1);
		Log.println(logLevel, tag, pos);
		return pos;
	}
	
	public static String getSimplePosition(int levelSkip) 
	{
		StackTraceElement ste = getCurrentStackElement(levelSkip+1);
		return getStackElementLog(ste);
	}

	public static String getStackPosition(int levelSkip, String aLinePrefix) 
	{
		StackTraceElement[] stack = null;
	
		try {
			stack = getCurrentStack(levelSkip+1);
		} catch(Exception e) {}
		
		StringBuffer sb = new StringBuffer();
		for (StackTraceElement element : stack) {
			sb.append(aLinePrefix).append(getStackElementLog(element)).append("\n");
		}
		return sb.toString();
	}

	private static String getStackElementLog(StackTraceElement aElement) {
		if (aElement == null){
			return null;
		}
		String cn = aElement.getClassName();
		cn = cn.substring(cn.lastIndexOf("."));
		return new StringBuffer(String.valueOf(aElement.getFileName()))
		.append("[")		.append(aElement.getLineNumber())
		.append("] ")		.append(cn)
		.append(".")		.append(aElement.getMethodName())		
		.append("() ")		.append(aElement.getClassName())
		.toString();
	}

	public static StackTraceElement getCurrentStackElement(int levelSkip) {		
		StackTraceElement elements[] = null;
		try {
			elements = getCurrentStack(levelSkip+1);
			return elements[0];
		} catch(Exception e) {
		}
		return null;
	}
	
	public static StackTraceElement[] getCurrentStack(int levelSkip) {
		StackTraceElement element[] = null;
		try {
			// Throwing and catching a local exception captures the call stack; frame 0 is this
			// method, so 1 + levelSkip frames are dropped.
			throw new Exception();
		} catch (Exception e) {
			StackTraceElement[] stack = e.getStackTrace();
			try {
				// Null rather than an empty array is returned when nothing would remain, e.g. a
				// 5-frame stack with levelSkip 4.
				if (stack.length <= (1 + levelSkip)) {
					// too little stack elements on stack...
					return null;
				}
				// Example: 10 frames with levelSkip 2 give a 7-element array holding stack[3]
				// through stack[9].
				element = new StackTraceElement[stack.length - (1 + levelSkip)];
				for (int i = 1 + levelSkip; i < stack.length; i++) {
					element[i - (1 + levelSkip)] = stack[i];
				}
			} catch (Exception e2) {
				return null;
			}
		}
		return element;
	}
	

	public static void logVersion(Application app, String label) {
		// Log version info
		try {
			ApplicationInfo info = app.getApplicationInfo();
			PackageManager pm = app.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(info.packageName.toString(),0);
			Log.v(label, info.packageName + ": " + packageInfo.versionName + " (" + packageInfo.versionCode + ")  SDK: " + Build.VERSION.SDK);
		} catch(PackageManager.NameNotFoundException e) {
			Log.w(label, "Failed to log version");
		}
	}
	
	/**
	 * Returns the name of the first public static final field whose type is exactly aType, whose
	 * name starts with aPrefix and whose value equals aValue, with the prefix kept or stripped; a
	 * reflection failure gives null.
	 */
	public static String getNameOfStaticField(Class<?> aClass, Class<?> aType, Object aValue, String aPrefix, boolean aPrependPrefix) {
		if (aClass == null) return null;
		try {
		    int modifiers;

			if (aPrefix == null) aPrefix = "";
			Field[]fields = aClass.getFields();
		    for (Field field : fields) {
	            modifiers = field.getModifiers();
	            // only static final fields
	            if ((modifiers & (Modifier.STATIC | Modifier.FINAL)) != (Modifier.STATIC | Modifier.FINAL)) continue;
	            Class<?> classType = field.getType();
	            if ( !classType.equals(aType) ) continue;
	            if ( !field.getName().startsWith(aPrefix) ) continue;
	            // Passing aClass as the instance works because Field.get ignores its argument for
	            // static fields.
	            if ( !field.get(aClass).equals(aValue) ) continue;
	            return (aPrependPrefix) ? field.getName() : field.getName().substring(aPrefix.length());
	        }
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
