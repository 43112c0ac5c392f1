/*
 * Stores a few app-wide settings in one private SharedPreferences file: the last API server, the
 * floating widget's X and Y position, and whether that widget is enabled. Each setter writes one
 * key and commits it at once, and each getter reads one key, falling back to a default when
 * nothing was saved.
 */
package com.garvero.timedoctor.service.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.widget.floaties.FloatieManager;

public class PreferencesManager {

    /**
     * File name of the generic store; every call in this class passes null and so uses this file.
     */
    private static final String PREFS_GENERIC = "TDGenericPreferences";

    private static final String PREFS_GENERIC_LAST_USED_SERVER = "LastUsedServer";
    private static final String PREFS_GENERIC_FLOATIE_X = "FloatieX";
    private static final String PREFS_GENERIC_FLOATIE_Y = "FloatieY";
    private static final String PREFS_GENERIC_FLOATIES_ON = "FloatiesOn";

    private static SharedPreferences getSharedPrefs(String context) {
        // A null name selects the generic file.
        return TimeDoctorApplication.context().getSharedPreferences((context == null) ? PREFS_GENERIC : context, Context.MODE_PRIVATE);
    }

    /**
     * Opens a new editor on each call; changes persist only once the caller commits them.
     */
    private static SharedPreferences.Editor getSharedPrefsEditor(String context) {
        return TimeDoctorApplication.context().getSharedPreferences((context == null) ? PREFS_GENERIC : context, Context.MODE_PRIVATE).edit();
    }

    public static void setLastUsedServer(String server) {
        SharedPreferences.Editor editor = getSharedPrefsEditor(null);
        editor.putString(PREFS_GENERIC_LAST_USED_SERVER, server);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    public static String getLastUsedServer() {
        // Server returned before any server has been saved.
        return getSharedPrefs(null).getString(PREFS_GENERIC_LAST_USED_SERVER, "api.service.example");
    }

    public static void setFloatieX(int x) {
        SharedPreferences.Editor editor = getSharedPrefsEditor(null);
        editor.putInt(PREFS_GENERIC_FLOATIE_X, x);
        editor.commit();
    }

    public static int getFloatieX() {
        // Defaults come from FloatieManager so that both places agree on the starting position.
        return getSharedPrefs(null).getInt(PREFS_GENERIC_FLOATIE_X, FloatieManager.FLOATIE_X_DEFAULT);
    }

    public static void setFloatieY(int y) {
        SharedPreferences.Editor editor = getSharedPrefsEditor(null);
        editor.putInt(PREFS_GENERIC_FLOATIE_Y, y);
        editor.commit();
    }

    public static int getFloatieY() {
        return getSharedPrefs(null).getInt(PREFS_GENERIC_FLOATIE_Y, FloatieManager.FLOATIE_Y_DEFAULT);
    }

    public static void setFloatiesOn(boolean floatiesOn) {
        SharedPreferences.Editor editor = getSharedPrefsEditor(null);
        editor.putBoolean(PREFS_GENERIC_FLOATIES_ON, floatiesOn);
        editor.commit();
    }

    public static boolean getFloatiesOn() {
        // Floaties count as on until the user turns them off.
        return getSharedPrefs(null).getBoolean(PREFS_GENERIC_FLOATIES_ON, true);
    }


}
