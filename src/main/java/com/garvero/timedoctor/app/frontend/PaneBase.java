/*
 * Contract for option panes: broadcast and orientation callbacks from its parents, plus a forced
 * refresh, an active toggle and a current object id.
 */
package com.garvero.timedoctor.app.frontend;

import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.managers.OrientationChangeManagerListener;

public interface PaneBase extends TimeDoctorBroadcastReceiver,OrientationChangeManagerListener {

    public void forceRefresh();

    public void togglePane(boolean isActive);

    public Long getCurrentObjectId();

}
