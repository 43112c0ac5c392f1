/*
 * Singleton that forwards orientation changes and instance-state save and restore to every
 * listener returned by getListeners, such as the pane managers that register themselves in their
 * constructors. Each handle method calls one private notify method, which loops over the listeners
 * and passes its arguments through unchanged.
 */
package com.garvero.timedoctor.app.managers;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.garvero.timedoctor.app.TimeDoctorEventBroadcaster;

public class OrientationChangeManager extends TimeDoctorEventBroadcaster<OrientationChangeManagerListener> {

    private static OrientationChangeManager mInstance;

    private boolean isFirstAppStart = true;

    public static OrientationChangeManager instance() {
        if (mInstance == null)
            mInstance = new OrientationChangeManager();
        return mInstance;
    }

    /**
     * Callers pass the pane container, side bar and action bar of the current layout, which each
     * listener uses to rebuild its views.
     */
    public void handleOrientationChange(ViewGroup paneParent, ListView sideBar, ActionBar actionBar) {
        notifyAboutOrientationChange(paneParent, sideBar, actionBar);
    }

    public void handleSaveInstanceState(Bundle outState) {
        notifyAboutSaveInstanceState(outState);
    }

    public void handleRestoreInstanceState(Bundle savedInstanceState) {
        notifyAboutRestoreInstanceState(savedInstanceState);
    }


    private void notifyAboutOrientationChange(ViewGroup paneParent, ListView sideBar, ActionBar actionBar) {
        for (OrientationChangeManagerListener listener : getListeners()) {
            listener.onOrientationChange(paneParent, sideBar, actionBar);
        }
    }

    private void notifyAboutSaveInstanceState(Bundle outState) {
        for (OrientationChangeManagerListener listener : getListeners()) {
            listener.onSaveInstanceState(outState);
        }
    }

    private void notifyAboutRestoreInstanceState(Bundle savedInstanceState) {
        for (OrientationChangeManagerListener listener : getListeners()) {
            listener.onRestoreInstanceState(savedInstanceState);
        }
    }

}
