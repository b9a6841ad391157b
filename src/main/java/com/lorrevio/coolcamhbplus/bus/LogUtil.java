/*
 * Static logging helpers over android.util.Log; isDebuggable returns true, so its guards never
 * suppress output. Most overloads pass a message or string resource straight to Log at a fixed
 * level, with TAG or a given tag. The synchronized e, ee and w instead read the current stack,
 * store the first caller frame outside this class in the shared static fields, and prefix the
 * message with that method and line, tagged with the caller's file name.
 */
package com.lorrevio.coolcamhbplus.bus;

import android.content.Context;
import android.util.Log;

/**
 * 提供日志输出. 输出格式 : [methodName:lineNumber] String
 */
public class LogUtil {

	/**
	 * Not assigned in this class; overloads without a tag argument pass its current value to Log.
	 */
	public static String TAG;
	
	/**
	 * 是否开启Log输出
	 */
	public static boolean isDebuggable() {
		return true;
	}

	/**
	 * Shared by all callers. getMethodNames sets them just before createLog and the tag read them,
	 * within one synchronized method.
	 */
	static String className;
	static String methodName;
	static int lineNumber;

	/**
	 * 创建输出字符串
	 */
	private static String createLog(String log) {

		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append(methodName);
		buffer.append(":");
		buffer.append(lineNumber);
		buffer.append("]");
		buffer.append(log);

		return buffer.toString();
	}

	/**
	 * 初始化Trace,将文件名,方法名,行数加上
	 */
	private static void getMethodNames(StackTraceElement[] sElements) {
		// 取调用日志方法的地方: the first frame outside this class
		int i = 1;
		// Frame 0 is in LogUtil, and the loop skips further LogUtil frames; for e(Class,String),
		// frames 0 and 1 are e(String) and e(Class,String), so index 2 is the caller.
		while (sElements[i].getClassName().equals(LogUtil.class.getName()))
			i++;
		className = sElements[i].getFileName();
		methodName = sElements[i].getMethodName();
		lineNumber = sElements[i].getLineNumber();
	}

	/**
	 * 输出Debug信息
	 */
	public static void d(Context context, int id) {
		if (isDebuggable()) {
			Log.d(TAG, context.getResources().getString(id));
		}
	}

	public static void d(Context context, String tag, int id) {
		if (isDebuggable()) {
			Log.d(tag, context.getResources().getString(id));
		}
	}

	public static void d(String msg) {
		if (isDebuggable()) {
			Log.d(TAG, msg);
		}
	}

	public static void d(Class<?> clazz,String msg) {
		if (isDebuggable()) {
			d(msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isDebuggable()) {
			Log.d(tag, msg);
		}
	}

	/**
	 * 输出Error信息
	 */
	public static void e(Context context, int id) {
		if (isDebuggable()) {
			Log.e(TAG, context.getResources().getString(id));
		}
	}

	public static void e(Context context, String tag, int id) {
		if (isDebuggable()) {
			Log.e(tag, context.getResources().getString(id));
		}
	}

	/**
	 * The class argument is ignored; the extra LogUtil frame this adds is skipped by
	 * getMethodNames.
	 */
	public static void e(Class<?> clazz,String msg) {
		e(msg);
	}
	
	public static synchronized void e(String msg)
	{
		if(isDebuggable())
		{
			getMethodNames(new Throwable().getStackTrace());
			String veryLongString =  createLog(msg);
			int maxLogSize = 1000;
			// The text goes out in slices of at most 1000 characters, each a separate entry: 2500
			// characters give 0-1000, 1000-2000 and 2000-2500. The bracket prefix means at least
			// one slice is written.
			for(int i = 0; i * maxLogSize < veryLongString.length(); i++) {
			    int start = i * maxLogSize;
			    int end = (i+1) * maxLogSize;
			    end = end > veryLongString.length() ? veryLongString.length() : end;
			    Log.e("------" + className, veryLongString.substring(start, end));
			}
		}
	}
	
	public static synchronized void ee(String msg) {
		if(isDebuggable())
		{
			// Same slicing as e(String); only the tag differs, ending in "#e0#".
			getMethodNames(new Throwable().getStackTrace());
			String veryLongString =  createLog(msg);
			int maxLogSize = 1000;
			for(int i = 0; i * maxLogSize < veryLongString.length(); i++) {
			    int start = i * maxLogSize;
			    int end = (i+1) * maxLogSize;
			    end = end > veryLongString.length() ? veryLongString.length() : end;
			    Log.e(className+"#e0#", veryLongString.substring(start, end));
			}
		}
    }

	public static void e(String tag,String msg) {
		if (isDebuggable()) {
			  Log.e(tag, msg);
		}
	}

	/**
	 * 输出Info信息
	 */
	public static void i(Context context, int id) {
		if (isDebuggable()) {
			Log.i(TAG, context.getResources().getString(id));
		}
	}

	public static void i(Context context, String tag, int id) {
		if (isDebuggable()) {
			Log.i(tag, context.getResources().getString(id));
		}
	}

	public static void i(String msg) {
		if (isDebuggable()) {
			Log.i(TAG, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebuggable()) {
			Log.i(tag, msg);
		}
	}

	/**
	 * 输出Log的信息,可以根据logLevel确定以何种方式输出
	 */
	public static void logBystrId(Context context, int strid, int logLevel) {
		// Levels 0 to 3 map to debug, info, warn and error; any other value logs nothing.
		if (isDebuggable()) {
			if (logLevel == 0) {
				Log.d(TAG, context.getResources().getString(strid));
			} else if (logLevel == 1) {
				Log.i(TAG, context.getResources().getString(strid));
			} else if (logLevel == 2) {
				Log.w(TAG, context.getResources().getString(strid));
			} else if (logLevel == 3) {
				Log.e(TAG, context.getResources().getString(strid));
			}
		}
	}

	public static void logBystrId(String msg, int logLevel) {
		if (isDebuggable()) {
			if (logLevel == 0) {
				Log.d(TAG, msg);
			} else if (logLevel == 1) {
				Log.i(TAG, msg);
			} else if (logLevel == 2) {
				Log.w(TAG, msg);
			} else if (logLevel == 3) {
				Log.e(TAG, msg);
			}
		}
	}

	/**
	 * 输出Warn信息
	 */
	public static void w(Context context, int id) {
		if (isDebuggable()) {
			Log.w(TAG, context.getResources().getString(id));
		}
	}

	public static void w(Context context, String tag, int id) {
		if (isDebuggable()) {
			Log.w(tag, context.getResources().getString(id));
		}
	}

	public static synchronized void w(String msg) {
		
		if (isDebuggable()) {
			// Unlike e, the message is written whole in one entry, tagged with the caller's file
			// name alone.
			getMethodNames(new Throwable().getStackTrace());
			Log.w(className, createLog(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (isDebuggable()) {
			Log.w(tag, msg);
		}
	}
}
