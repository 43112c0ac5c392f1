/*
 * Application subclass that keeps a static handle to itself, starts analytics and configures
 * logging at creation. It builds version strings from the package info, and web dashboard and
 * password reset addresses from the active user and the current server.
 */
package com.garvero.timedoctor.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.managers.ServerManager;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.webclient.WebClientConstants;

public class TimeDoctorApplication extends TimeDoctorApplicationBase {

    private static TimeDoctorApplication mCurrentInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mCurrentInstance = this;

        FlurryAgent.init(this, TimeDoctorConstants.FLURRY_API_KEY);

        LoggingManager.configureLogback();
    }

    @Override
    public void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    public String getApplicationVersion(boolean showBuildNumber) {
        PackageManager pkgManager = getPackageManager();
        PackageInfo info;
        try {
            info = pkgManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

        // For version name 2.5.0 and code 159 this gives "2.5.0b159", or "2.5.0" without the build
        // number.
        String buildNumStr = showBuildNumber ? "b" + info.versionCode : "";

        return info.versionName + buildNumStr;
    }

    public static TimeDoctorApplication instance() {
        return mCurrentInstance;
    }

    /**
     * Only valid after onCreate has stored the instance.
     */
    public static Context context() {
        return mCurrentInstance.getApplicationContext();
    }

    public static String webDashboardLoginUrl() {
        // Needs a current active user, whose web site address prefixes the path.
        return String.format("%1$s/v2/login.php", UserModel.instance().getCurrentActiveUser().getWebSiteUrl());
    }

    public static String webDashboardLogoutUrl() {
        return String.format("%1$s/v2/logout.php", UserModel.instance().getCurrentActiveUser().getWebSiteUrl());
    }

    public static String forgotPasswordUrl() {
        if (TimeDoctorApplication.isBranded()) return WebClientConstants.DASH_FORGOT_LINK;
        // Branded builds use a fixed link; otherwise every "api." in the server name is removed
        // and the rest follows "login.", so a server named api.X gives login.X.
        return String.format("https://login.%1$s/v2/forgot_password.php", ServerManager.instance().getCurrentServer().replace("api.", ""));
    }
}
