/*
 * Entry activity that makes sure the background service is running before routing the user. If the
 * service has no started instance, it registers for the service-started local broadcast and starts
 * the service, then routes when that broadcast arrives; otherwise it routes at once. Logged-in
 * users go to tasks, and others go to login or onboarding depending on branding.
 */
package com.garvero.timedoctor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.service.TimeDoctorService;
import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.model.UserModel;

import org.slf4j.Logger;

public class TimeDoctorLaunchActivity extends TimeDoctorActivity {

	private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equalsIgnoreCase("com.garvero.timedoctor.backend.TIME_DOCTOR_SERVICE_STARTED")) {

				logger.info("Time Doctor Service has started " + TimeDoctorService.getStartedInstance());

				// Unregistered before routing, so the receiver handles the start event only once.
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(serviceBroadcastReceiver);

				continueToApplication();
			}
		}
	};

    private Logger logger = LoggingManager.getLogger(getClass());

    @Override
    protected void onResume() {
        // Kept first so the base class's first-resume setup of the activity manager runs before
        // continueToApplication uses it.
        super.onResume();

        if (TimeDoctorService.getStartedInstance() == null) {
            logger.info("Starting Time Doctor Service");

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.garvero.timedoctor.backend.TIME_DOCTOR_SERVICE_STARTED");


            // Registered before startService so the listener is already in place when the started
            // broadcast is sent.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(serviceBroadcastReceiver, intentFilter);

            Intent serviceIntent = new Intent(this, TimeDoctorService.class);
            startService(serviceIntent);

        } else {
            continueToApplication();
            logger.info("Time Doctor Service is running and won't be restarted");
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// onResume registers again while the service has not started, or else routes at once.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(serviceBroadcastReceiver);
	}

	private void continueToApplication() {
		if (UserModel.instance().isLoggedIn()) {
			ActivityManager.instance().proceedToTasks(false);
		} else {
			if (TimeDoctorApplication.isBranded()) {
				ActivityManager.instance().proceedToLogin();
			} else {
				ActivityManager.instance().proceedToOnboarding();
			}
		}
	}
}
