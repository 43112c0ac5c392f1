/*
 * Shows one team member's details by making a TeamDetailsView the whole screen and loading the
 * member whose id comes in the launching or a newly delivered intent. The view's broadcast
 * receiving is tied to the activity's create and destroy. The action bar home button acts as back.
 */
package com.garvero.timedoctor.app.frontend.team;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.frontend.FrontendConstants;

public class TeamDetailsActivity extends TimeDoctorActivity {
    private TeamDetailsView teamDetailsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.teamDetailsView = TeamDetailsView.inflate(null, this);
        setContentView(this.teamDetailsView);

        // Started in onCreate and stopped in onDestroy, so each start has one matching stop for
        // the activity's lifetime.
        this.teamDetailsView.startReceivingBroadcasts();
        if (this.getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.teamDetailsView.stopReceivingBroadcasts();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must run first because handleIntent reads getIntent(); without it the
        // previously shown member would be loaded again.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void handleIntent() {
        Long teamMemberId = null;
        // The extra is checked first because getLongExtra returns the default 0 for a missing key;
        // without the extra, teamMemberId stays null and nothing loads.
        if (getIntent() != null && getIntent().hasExtra(FrontendConstants.PARAM_EXTRA_TEAM_MEMBER)) {
            teamMemberId = getIntent().getLongExtra(FrontendConstants.PARAM_EXTRA_TEAM_MEMBER, 0);
        }

        if (teamMemberId != null) {
            this.teamDetailsView.loadTeamMember(teamMemberId);
            // The title changes only when loadTeamMember left a loaded member; otherwise the
            // previous title stays.
            if (this.teamDetailsView.getLoadedMember() != null) {
                this.setTitle(this.teamDetailsView.getLoadedMember().getName());
            }
        }
    }
}
