/*
 * Runs the side bar helper's sign-out as soon as the activity is created; it sets no layout of its
 * own.
 */
package com.garvero.timedoctor.app.frontend;

import android.os.Bundle;

import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.utils.SideBarHelper;

/**
 * Activity which proxies sign out requests.
 */
public class LogoutActivity extends TimeDoctorActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SideBarHelper.instance().signOut();
    }
}
