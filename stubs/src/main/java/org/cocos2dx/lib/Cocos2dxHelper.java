/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the game's string and integer preferences,
 * kept in the engine activity's SharedPreferences.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private static SharedPreferences getPreferences() {
        return Cocos2dxActivity.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setStringForKey(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void setIntegerForKey(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }
}
