/*
 * Reports whether the device has a connected active network; WebClient checks this before starting
 * each call.
 */
package com.garvero.timedoctor.service.webclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvero.timedoctor.app.TimeDoctorApplication;

public class WebClientReachability {
    public static boolean isNetworkingAvailable() {
        ConnectivityManager manager = (ConnectivityManager) TimeDoctorApplication.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity service or no active network both count as offline.
        return info != null && info.isConnected();
    }
}
