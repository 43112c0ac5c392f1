/*
 * Keeps a static list of every broadcaster constructed, filled by the constructor, so that a
 * single call can remove one listener from all of them; activities make this call when they are
 * destroyed.
 */
package com.garvero.timedoctor.app;

import java.util.ArrayList;

public abstract class TimeDoctorEventBroadcasterBase {

    private static ArrayList<TimeDoctorEventBroadcasterBase> mActiveBroadcasters = null;


    public TimeDoctorEventBroadcasterBase() {
        super();

        if (mActiveBroadcasters == null) {
            mActiveBroadcasters = new ArrayList<>();
        }
        mActiveBroadcasters.add(this);
    }

    public abstract void unregisterListener(Object listener);

    public static void unregisterListenerFromAllBroadcasters(Object listener) {
        if (mActiveBroadcasters == null) {
            return;
        }

        for (TimeDoctorEventBroadcasterBase broadcaster : mActiveBroadcasters) {
            broadcaster.unregisterListener(listener);
        }
    }
}
