/*
 * Static getters and setters over MyApplication's shared preferences, fetching the instance on
 * every call, so any use before MyApplication.onCreate throws NullPointerException. One set of
 * overloads takes a string key; the other takes a string resource id and uses that resource's text
 * as the key, so both sets address the same entries. Getters return def when the key is absent,
 * and SharedPreferences throws ClassCastException when the stored value has another type.
 */
package com.lanraro.isv_enterprise;

/**
 * 功能：SharedPreferences 读写工具
 */
public class SharedPreferencesUtils {

    public static String getString(String key, String def) {
        return MyApplication.getInstance().sharedPreferences.getString(key, def);
    }

    public static int getInt(String key, int def) {
        return MyApplication.getInstance().sharedPreferences.getInt(key, def);
    }

    public static float getFloat(String key, float def) {
        return MyApplication.getInstance().sharedPreferences.getFloat(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return MyApplication.getInstance().sharedPreferences.getBoolean(key, def);
    }

    /**
     * Each put opens its own editor and commits synchronously, so the call blocks until the file
     * is written; commit's boolean result is not passed back.
     */
    public static void putString(String key, String value) {
        MyApplication.getInstance().sharedPreferences.edit().putString(key, value).commit();
    }

    public static void putInt(String key, int value) {
        MyApplication.getInstance().sharedPreferences.edit().putInt(key, value).commit();
    }

    public static void putFloat(String key, float value) {
        MyApplication.getInstance().sharedPreferences.edit().putFloat(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        MyApplication.getInstance().sharedPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * getString(resId) throws Resources.NotFoundException for an id with no string resource,
     * before the preferences are touched.
     */
    public static String getString(int resId, String def) {
        return MyApplication.getInstance().sharedPreferences.getString(MyApplication.getInstance().getString(resId), def);
    }

    public static int getInt(int resId, int def) {
        return MyApplication.getInstance().sharedPreferences.getInt(MyApplication.getInstance().getString(resId), def);
    }

    public static float getFloat(int resId, float def) {
        return MyApplication.getInstance().sharedPreferences.getFloat(MyApplication.getInstance().getString(resId), def);
    }

    public static boolean getBoolean(int resId, boolean def) {
        return MyApplication.getInstance().sharedPreferences.getBoolean(MyApplication.getInstance().getString(resId), def);
    }

    /**
     * Same as putString(String, String) once the resource text is resolved, e.g. a value stored
     * here can be read back with getString using that text as the key.
     */
    public static void putString(int resId, String value) {
        MyApplication.getInstance().sharedPreferences.edit().putString(MyApplication.getInstance().getString(resId), value).commit();
    }

    public static void putInt(int resId, int value) {
        MyApplication.getInstance().sharedPreferences.edit().putInt(MyApplication.getInstance().getString(resId), value).commit();
    }

    public static void putFloat(int resId, float value) {
        MyApplication.getInstance().sharedPreferences.edit().putFloat(MyApplication.getInstance().getString(resId), value).commit();
    }

    public static void putBoolean(int resId, boolean value) {
        MyApplication.getInstance().sharedPreferences.edit().putBoolean(MyApplication.getInstance().getString(resId), value).commit();
    }

}
