package com.garvero.timedoctor.utils;

import com.garvero.timedoctor.app.TimeDoctorApplication;

public class DeviceHelper {

    /**
     * Tablets are devices at least 600dp wide on their shorter side, whatever the orientation.
     */
    public static boolean isRunningOnTablet() {
        return TimeDoctorApplication.context().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
