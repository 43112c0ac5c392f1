/*
 * Builds the app-wide services once when the service is created, in a fixed order, then starts a
 * silent login and announces itself. It asks to be restarted if the system kills it and offers no
 * binding.
 */
package com.garvero.timedoctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.service.managers.LocationManager;
import com.garvero.timedoctor.service.managers.ModelManager;
import com.garvero.timedoctor.service.managers.NotificationManager;
import com.garvero.timedoctor.service.managers.ServerManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.LocationModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.widget.TimeDoctorWidgetManager;
import com.garvero.timedoctor.widget.floaties.FloatieManager;

/**
 * Sets the app going: the server connection and its database, the models, the managers that
 * listen for logins, then the silent login of a remembered user. The launch activity waits for
 * its started broadcast.
 */
public class TimeDoctorService extends Service {

    /**
     * Set only at the end of onCreate and cleared in onDestroy, so a non-null value means setup
     * has run.
     */
    private static TimeDoctorService mStartedInstance = null;

    public static TimeDoctorService getStartedInstance() {
        return mStartedInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialisation goes server layer first, then models, then managers, so each later step
        // can use what earlier ones set up.
        ServerManager.init();
        ModelManager.init();
        LocationModel.init();
        TaskManager.init();
        NotificationManager.init();
        TimeDoctorWidgetManager.init();
        FloatieManager.init();
        LocationManager.instance();

        // The login is started after every init call above, so receivers registered during those
        // calls hear the login broadcasts.
        UserModel.instance().loginSilently();

        // The instance is published before the broadcast so receivers of it can already call
        // getStartedInstance.
        mStartedInstance = this;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.garvero.timedoctor.backend.TIME_DOCTOR_SERVICE_STARTED"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mStartedInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
