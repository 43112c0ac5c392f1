/*
 * Lists team members for the team screen. It takes the filtered list from TeamModel using the
 * filter and sort order held by TeamManager, copies it, and re-sorts the copy with TeamComparator.
 * The list lives in mDataString from the base adapter. It is rebuilt on filter, order, team or
 * photo broadcasts, only redrawn when the tracked task changes, and emptied before logout.
 */
package com.garvero.timedoctor.app.frontend.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorBroadcastReceiver;
import com.garvero.timedoctor.app.frontend.team.TeamRow;
import com.garvero.timedoctor.service.managers.ModelManager;
import com.garvero.timedoctor.service.managers.TeamManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.TeamModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUser;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUserStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TeamAdapter extends BaseDataAdapter<TimeDoctorTeamUser> implements TimeDoctorBroadcastReceiver {

    /**
     * Loads the team at once, so the list is filled before any broadcast arrives.
     */
    public TeamAdapter(){
        super(null, null);
        updateTeamData();
    }

    /**
     * Sorting acts only on this new copy, which then replaces the previous list.
     */
    private void updateTeamData(){
        mDataString = new ArrayList<>(TeamModel.instance().getTeam(
                TeamManager.instance().getCurrentTeamFilter(),
                TeamManager.instance().getCurrentTeamSortingOrder()));
        Collections.sort(mDataString, new TeamComparator());
    }

    /**
     * Used before logout so that no earlier user's team stays in mDataString.
     */
    private void resetTeamData(){
        mDataString = new ArrayList<>();
    }

    /**
     * Only the natural order compares anything; for any other order compare returns 0.
     * Collections.sort is stable, so in that case the order returned by getTeam is kept.
     */
    public class TeamComparator implements Comparator<TimeDoctorTeamUser>{
        @Override
        public int compare(TimeDoctorTeamUser u1, TimeDoctorTeamUser u2) {
            int val = 0;
            switch(TeamManager.instance().getCurrentTeamSortingOrder()){
                case ModelConstants.ORDER_NATURAL:{
                    // Order by status, with the current user always first
                    int u1Sort = u1.getTimeDoctorTeamUserStatus() != null
                            ? u1.getTimeDoctorTeamUserStatus().getStatusSortIndex()
                            : TimeDoctorTeamUserStatus.getMaxStatusSortIndex();
                    int u2Sort = u2.getTimeDoctorTeamUserStatus() != null
                            ? u2.getTimeDoctorTeamUserStatus().getStatusSortIndex()
                            : TimeDoctorTeamUserStatus.getMaxStatusSortIndex();

                    // The logged-in user's own row takes the minimum index, which overrides its
                    // status.
                    u1Sort = u1.getDbId() == UserModel.instance().getActualUserId()
                            ? TimeDoctorTeamUserStatus.getMinStatusSortIndex()
                            : u1Sort;

                    u2Sort = u2.getDbId() == UserModel.instance().getActualUserId()
                            ? TimeDoctorTeamUserStatus.getMinStatusSortIndex()
                            : u2Sort;

                    // Example: indexes 2 and 5 give -3, so u1 sorts first. A user without a status
                    // takes the maximum index and sinks below users who have one.
                    val = u1Sort - u2Sort;
                    break;
                }
            }
            return val;
        }
    }

    /**
     * Recycles convertView, which must be a TeamRow, and binds the member at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        if (convertView == null) {
            row = TeamRow.inflate(parent);
        }
        else
            row = convertView;

        ((TeamRow)row).setTeamUser(mDataString.get(position));
        return row;
    }

    /**
     * Only asks ModelManager to sync and does not touch mDataString; the list changes only when a
     * registered broadcast arrives.
     */
    public void forceRefresh() {
        ModelManager.instance().syncTeam();
    }

    @Override
    public void startReceivingBroadcasts() {
        IntentFilter f = new IntentFilter();
        f.addAction(TeamManager.TEAM_FILTER_CHANGED);
        f.addAction(TeamManager.TEAM_ORDER_CHANGED);
        f.addAction(TeamModel.TEAM_UPDATED);
        f.addAction(TeamModel.TEAM_USER_PHOTO_UPDATED);
        f.addAction(TimeTrackingModel.TASK_CHANGED);
        f.addAction(UserModel.USER_WILL_LOGOUT);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, f);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * TASK_CHANGED only redraws, so rows re-bind their members without reloading or re-sorting the
     * list.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case TeamManager.TEAM_FILTER_CHANGED:
                case TeamModel.TEAM_USER_PHOTO_UPDATED:
                case TeamManager.TEAM_ORDER_CHANGED:
                case TeamModel.TEAM_UPDATED: {
                    updateTeamData();
                    notifyDataSetChanged();
                    break;
                }
                case TimeTrackingModel.TASK_CHANGED: {
                    notifyDataSetChanged();
                    break;
                }
                case UserModel.USER_WILL_LOGOUT:{
                    resetTeamData();
                    notifyDataSetChanged();
                    break;

                }
            }
        }
    };
}
