/*
 * Holds the analytics key used to initialise Flurry and start its sessions.
 */
package com.garvero.timedoctor.app;

public class TimeDoctorConstants {
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
};
