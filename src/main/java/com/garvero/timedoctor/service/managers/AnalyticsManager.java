/*
 * Pushes the user's id, role and company plan to Firebase Analytics so later events are tied to
 * that user; it does nothing when analytics is switched off in TestingManager or no user is given.
 */
package com.garvero.timedoctor.service.managers;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUser;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {

    public static void firebaseUpdateUser(TimeDoctorUser user) {
        if (!TestingManager.isAnalyticsEnabled() || user == null)
            return;

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(TimeDoctorApplication.context());
        analytics.setUserId(String.valueOf(user.getDbId()));
        analytics.setUserProperty("role", user.getRole());
        analytics.setUserProperty("company_plan", user.getCompanyPlan());
    }
}
