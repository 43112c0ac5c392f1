/*
 * Application base whose isBranded always reports false, selecting the unbranded paths.
 */
package com.garvero.timedoctor.app;

import androidx.multidex.MultiDexApplication;

public class TimeDoctorApplicationBase extends MultiDexApplication {
    public static boolean isBranded() {
        return false;
    }
}
