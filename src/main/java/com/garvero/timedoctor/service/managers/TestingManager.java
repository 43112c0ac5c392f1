/*
 * Gates development aids and analytics on the build level that getBuildLevel returns, which is
 * fixed at LEVEL_BETA. At that level toasts appear only when forced and database export is off.
 * Analytics events go to both Flurry and Firebase, and the manual server selection and SSL checks
 * both return true. Toasts are posted to the main looper, so callers on any thread can use them.
 */
package com.garvero.timedoctor.service.managers;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garvero.timedoctor.app.TimeDoctorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides common interface for logging, services and methods useful during the development cycle.
 */

public class TestingManager {

    public static final int LEVEL_ALPHA = 0;   // development & internal testing builds
    public static final int LEVEL_BETA = 1;    // public testing builds
    public static final int LEVEL_RELEASE = 2; // Release builds

    /**
     * Shows a short toast, which is dropped unless toast logging is enabled for the build level.
     */
    public static void toastMessage(final String message) {
        TestingManager.toastMessage(message, false, false);
    }

    public static void toastMessage(final String message, boolean showLong, boolean force) {
        if (!force && !isToastLoggingEnabled()) {
            return;
        }

        // Make sure the toast is shown on the UI thread
        new Handler(TimeDoctorApplication.context().getMainLooper()).post(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(TimeDoctorApplication.context(), message, showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                t.show();
            }
        });
    }

    private static boolean isToastLoggingEnabled() {
        // True only at LEVEL_ALPHA, the one level below LEVEL_BETA.
        return getBuildLevel() < LEVEL_BETA;
    }

    public static void reportAnalyticEvent(String aString) {
        if (!TestingManager.isAnalyticsEnabled()) return;

        /* Flurry */
        FlurryAgent.logEvent(aString);
        /* Firebase */
        String stringToSend = aString.replace(" ", "_").toLowerCase();
        // Firebase gets the name with spaces turned into underscores and lowercased, so Opened
        // Team Details becomes opened_team_details, while Flurry receives the original text.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(TimeDoctorApplication.context());
        mFirebaseAnalytics.logEvent(stringToSend, new Bundle());
    }

    public static void copyDbToExternalStorage() {
        if (!TestingManager.isDBExtractionEnabled()) return;

        File sd = Environment.getExternalStorageDirectory();

        if (sd.canWrite()) {
            DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            String currentServer = ServerManager.instance().getCurrentServer();
            // The source is the database file named after the current server, the same name that
            // BaseModel.getDaoSession opens.
            File sourceDb = TimeDoctorApplication.context().getDatabasePath(currentServer);
            // The copy goes into a timedoctor directory on external storage, named
            // server-yyyyMMdd-HHmmss.sqlite; the US locale keeps the digits the same whatever the
            // device language.
            File destinationDb = new File(sd.getPath() + "/timedoctor", currentServer + "-" + timestampFormat.format(new Date()) + ".sqlite");
            if (sourceDb.exists()) {
                try {
                    FileChannel src = new FileInputStream(sourceDb).getChannel();
                    FileChannel dst = new FileOutputStream(destinationDb).getChannel();
                    // Transfers the whole source file from position 0 in one channel call; an
                    // IOException is only logged.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                } catch (IOException e) {
                    Log.e("BaseModel", "Failed to copy the DB to the external storage.");
                }
            }
        }
    }

    /**
     * Every capability check in this class derives from this value, so changing it switches them
     * all at once.
     */
    public static int getBuildLevel() {
        return LEVEL_BETA;
    }

    public static boolean isWebLoggingEnabled() {
        return true;
    }

    private static boolean isDBExtractionEnabled() {
        return getBuildLevel() < LEVEL_BETA;
    }

    public static boolean isAnalyticsEnabled(){
        return getBuildLevel() >= LEVEL_BETA;
    }

    public static boolean isManualServerSelectionAllowed(){
        return getBuildLevel() < LEVEL_RELEASE;
    }

    public static boolean isUnsafeSSLAllowed(){
        return getBuildLevel() < LEVEL_RELEASE;
    }

}
