/*
 * Thin wrappers over android.util.Log that tag each message with the simple class name of the
 * given Context and log only while isLog is 1.
 */
package com.lorrevio.coolcamhbplus.util;

import android.content.Context;
import android.util.Log;

public class LogUtil {

	/**
	 * Any other value silences every method here.
	 */
	private static int isLog = 1; //1 : on  
	public static void logForClassSimpleName(Context context){
		// Goes through logE, so it shares the tag and the isLog switch.
		logE(context, "This is className For com.lorrevio.coolcamhbplus"+context.getApplicationInfo().name);
	}
	public static void logv(Context context,String msg)
	{
		if(isLog==1){
			Log.v(context.getClass().getSimpleName(), msg);
			}
	}
	public static void logD(Context context,String msg)
	{
		if(isLog==1){
			Log.d(context.getClass().getSimpleName(), msg);
			}
	}
	public static void logI(Context context,String msg)
	{
		if(isLog==1){
			Log.i(context.getClass().getSimpleName(), msg);
			}
	}
	public static void logW(Context context,String msg)
	{
		if(isLog==1){
			Log.w(context.getClass().getSimpleName(), msg);
			}
	}
	public static void logE(Context context,String msg)
	{
		if(isLog==1){
			Log.e(context.getClass().getSimpleName(), msg);
			}
	}
}
