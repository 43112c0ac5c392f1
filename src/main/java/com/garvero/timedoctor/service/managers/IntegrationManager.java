package com.garvero.timedoctor.service.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.garvero.timedoctor.app.TimeDoctorApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps the icons of the user's integrations, which the server sends as base64 images, in the
 * app's private storage.
 */
public class IntegrationManager {

    public static void saveIntegrationIcon(String integration, String icon) {
        try (FileOutputStream out = new FileOutputStream(iconFile(integration))) {
            out.write(Base64.decode(icon, Base64.DEFAULT));
        } catch (Exception e) {
            LoggingManager.getLogger(IntegrationManager.class).error("Failed to save the icon of " + integration);
        }
    }

    /**
     * Null when no icon has been saved for the integration.
     */
    public static Bitmap getIntegrationIconBitmap(String integration) {
        File file = iconFile(integration);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public static String getIntegrationDisplayName(String integration) {
        if (integration == null || integration.isEmpty())
            return integration;
        return integration.substring(0, 1).toUpperCase() + integration.substring(1);
    }

    private static File iconFile(String integration) {
        File directory = new File(TimeDoctorApplication.context().getFilesDir(), "integrations");
        directory.mkdirs();
        return new File(directory, integration + ".png");
    }
}
