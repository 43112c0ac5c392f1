/*
 * Holds the team screen's current text filter and sort order in a singleton created on first use.
 * Each change is announced through a local broadcast that carries the new value as an extra. The
 * setters broadcast even when the value is unchanged, and toggleCurrentTeamSortingOrder goes
 * through the order setter, so it broadcasts too. Requests to open a team member's details are
 * also sent as a local broadcast and reported as an analytics event.
 */
package com.garvero.timedoctor.service.managers;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUser;

public class TeamManager {

    /**
     * Intent strings shared with receivers: the TEAM_DETAILS_REQUESTED and *_CHANGED strings are
     * actions, and TARGET_TEAM_MEMBER_ID, TEAM_FILTER and TEAM_ORDER are extra keys.
     */
    public static final String TARGET_TEAM_MEMBER_ID = "com.garvero.timedoctor.managers.TARGET_TEAM_MEMBER_ID";
    public static final String TEAM_DETAILS_REQUESTED = "com.garvero.timedoctor.managers.TEAM_DETAILS_REQUESTED";
    public static final String TEAM_FILTER = "com.garvero.timedoctor.managers.TEAM_FILTER";
    public static final String TEAM_FILTER_CHANGED = "com.garvero.timedoctor.managers.TEAM_FILTER_CHANGED";
    public static final String TEAM_ORDER = "com.garvero.timedoctor.managers.TEAM_ORDER";
    public static final String TEAM_ORDER_CHANGED = "com.garvero.timedoctor.managers.TEAM_ORDER_CHANGED";

    private static TeamManager mInstance;

    /**
     * Starts as an empty filter and natural order until a setter is called.
     */
    private String mCurrentTeamFilter = "";
    private int mCurrentTeamSortingOrder = ModelConstants.ORDER_NATURAL;


    public String getCurrentTeamFilter() {
        return mCurrentTeamFilter;
    }

    public void setCurrentTeamFilter(String aFilter) {
        mCurrentTeamFilter = aFilter;
        notifyListenersAboutCurrentTeamFilterChange();
    }

    public int getCurrentTeamSortingOrder() {
        return mCurrentTeamSortingOrder;
    }

    public void setCurrentTeamSortingOrder(int anOrder) {
        mCurrentTeamSortingOrder = anOrder;
        notifyListenersAboutCurrentTeamSortingOrderChange();
    }

    /**
     * Cycles ascending → descending → natural → ascending. Any other value moves to ascending.
     */
    public void toggleCurrentTeamSortingOrder() {
        // Natural order and any unlisted value reach ascending through this default, because the
        // switch has cases only for ascending and descending.
        int newOrder = ModelConstants.ORDER_ASCENDING;
        switch (this.getCurrentTeamSortingOrder()) {
            case ModelConstants.ORDER_ASCENDING:
                newOrder = ModelConstants.ORDER_DESCENDING;
                break;
            case ModelConstants.ORDER_DESCENDING:
                newOrder = ModelConstants.ORDER_NATURAL;
                break;
        }
        this.setCurrentTeamSortingOrder(newOrder);
    }


    public static TeamManager instance() {
        if (mInstance == null) {
            mInstance = new TeamManager();
        }
        return mInstance;
    }

    /**
     * The member id extra is added only for a non-null member, so receivers may get the action
     * without it; the method returns true in every case.
     */
    public boolean teamMemberDetailsIfAllowed(TimeDoctorTeamUser aTeamMember) {
        Intent intent = new Intent(TEAM_DETAILS_REQUESTED);
        if (aTeamMember != null) {
            intent.putExtra(TARGET_TEAM_MEMBER_ID, aTeamMember.getId());
        }
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
        TestingManager.reportAnalyticEvent("Opened Team Details");
        return true;
    }


    /* Private */

    protected void notifyListenersAboutCurrentTeamFilterChange() {
        Intent intent = new Intent(TEAM_FILTER_CHANGED);
        intent.putExtra(TEAM_FILTER, mCurrentTeamFilter);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutCurrentTeamSortingOrderChange() {
        Intent intent = new Intent(TEAM_ORDER_CHANGED);
        intent.putExtra(TEAM_ORDER, mCurrentTeamSortingOrder);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

}
