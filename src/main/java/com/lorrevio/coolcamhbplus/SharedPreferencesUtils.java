/*
 * Static helpers that read and write typed values in one private SharedPreferences file named by
 * preferences_key. Each call fetches that file from the given context, and getters return the
 * supplied default when the key is absent. Setters write with commit and return true without
 * checking its result. Reading a key with a getter of a different type than the one it was stored
 * with makes SharedPreferences throw ClassCastException.
 */
package com.lorrevio.coolcamhbplus;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * 
 * 
 * SharedPreferencesUtils 工具类
 * 
 * 
 *
 */

public class SharedPreferencesUtils {

    // SharedPreferences 文件名
    public final static String preferences_key = "preferences_key";

    /**
     * Key names for callers; none of the helpers here refer to them.
     */
    public final static String app_exist_flag = "app_exist_flag";

    public final static String app_openfrom = "app_openfrom";

    // 根据key获取key val 字符串
    public static String getStringValByKey(final Context context, final String key, final String defVal) {

        SharedPreferences share = context.getSharedPreferences(preferences_key, Context.MODE_PRIVATE);

        return share.getString(key, defVal);

    }

    // 获取boolean类型的val
    public static boolean getBooleanValByKey(final Context context, final String key, final boolean defVal) {

        SharedPreferences share = context.getSharedPreferences(preferences_key, Context.MODE_PRIVATE);

        return share.getBoolean(key, defVal);

    }

    // 获取int 类型的val
    public static int getIntValByKey(final Context context, final String key, final int defVal) {

        SharedPreferences share = context.getSharedPreferences(preferences_key, Context.MODE_PRIVATE);

        return share.getInt(key, defVal);

    }

    // long类型的val
    public static long getLongValByKey(final Context context, final String key, final long defVal) {

        SharedPreferences share = context.getSharedPreferences(preferences_key, Context.MODE_PRIVATE);

        return share.getLong(key, defVal);

    }

    // /////////////// save //////////

    // 设置 字符串类型的 val
    public static boolean setStringValByKey(final Context context, final String key, final String val) {
        SharedPreferences share = context.getSharedPreferences(preferences_key, Context.MODE_PRIVATE);

        // commit writes to storage on the calling thread before returning, so the value is
        // persisted once this method returns normally.
        share.edit().putString(key, val).commit();

        return true;
    }

    // 设置 boolean类型的 val
    public static boolean setBooleanValByKey(final Context context, final String key, final boolean val) {
        SharedPreferences share = context.getSharedPreferences(preferences_key, Context.MODE_PRIVATE);

        share.edit().putBoolean(key, val).commit();

        return true;
    }

    // 设置 int类型的 val
    public static boolean setIntValByKey(final Context context, final String key, final int val) {
        SharedPreferences share = context.getSharedPreferences(preferences_key, Context.MODE_PRIVATE);

        share.edit().putInt(key, val).commit();

        return true;
    }

    // 设置 long类型的 val
    public static boolean setLongValByKey(final Context context, final String key, final long val) {
        SharedPreferences share = context.getSharedPreferences(preferences_key, Context.MODE_PRIVATE);

        share.edit().putLong(key, val).commit();

        return true;
    }

}
