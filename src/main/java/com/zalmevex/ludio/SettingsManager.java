/*
 * Reads and writes string and boolean values in one SharedPreferences file named "settings"
 * through static helpers. setContext must be called first. Until then setters do nothing and
 * getters return "" or false, the same defaults returned for a missing key.
 */
package com.zalmevex.ludio;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsManager {
    private static Context context;
    /**
     * MODE_PRIVATE is 0, so it fits in a byte and widens back to int where getSharedPreferences is
     * called.
     */
    private static byte accessMode = Context.MODE_PRIVATE;
    private static String prefname = "settings";

    public static void setContext(Context ctx){
        context = ctx;
    }

    public static void setString(String key, String value){
        if(context == null){return;}
        SharedPreferences.Editor e = context.getSharedPreferences(prefname, accessMode).edit();
        e.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate get sees the new value.
        e.apply();
    }

    public static String getString(String key){
        if(context == null){return "";}
        return context.getSharedPreferences(prefname, accessMode).getString(key, "");
    }

    public static void setBoolean(String key, boolean value){
        if(context == null){return;}
        SharedPreferences.Editor e = context.getSharedPreferences(prefname, accessMode).edit();
        e.putBoolean(key, value);
        e.apply();
    }

    public static boolean getBoolean(String key){
        if(context == null){return false;}
        return context.getSharedPreferences(prefname, accessMode).getBoolean(key, false);
    }

}
