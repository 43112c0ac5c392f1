/*
 * Shows one team member's details: a portrait, the current or last activity, and sections for
 * daily activity, a location map, time worked, top tasks, and top apps and sites. Loading a member
 * hides every section, requests details from WebClient with this view as listener, and refreshes
 * the header from the member's cached status. receiveApiResponse passes the response to
 * TeamDetailsDataManager under the requested db id, and the populate methods read it back to
 * rebuild each section. The swipe spinner stays on while a details request is pending or TeamModel
 * is syncing. The map arrives asynchronously through onMapReady, so locations are drawn again once
 * both the map and the data are present.
 */
package com.garvero.timedoctor.app.frontend.team;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.app.frontend.PaneBase;
import com.garvero.timedoctor.app.frontend.SyncStatusBox;
import com.garvero.timedoctor.service.managers.ModelManager;
import com.garvero.timedoctor.service.model.BaseModel;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.TeamModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUser;
import com.garvero.timedoctor.service.webclient.WebClient;
import com.garvero.timedoctor.service.webclient.WebClientConstants;
import com.garvero.timedoctor.service.webclient.WebClientListener;
import com.garvero.timedoctor.utils.DateTimeHelper;
import com.garvero.timedoctor.utils.DeviceHelper;

import java.util.HashMap;

public class TeamDetailsView extends LinearLayout implements OnMapReadyCallback, SwipeRefreshLayout.OnRefreshListener, PaneBase, WebClientListener {

    /**
     * Shared by every instance so each tablet map fragment gets its own tag. It is incremented
     * once per tablet construction and never reset.
     */
    private static int teamDetailsLocationsMapCounter = 0;

    private TimeDoctorTeamUser teamDetailsUser = null;
    /**
     * Set to true only by loadLocalUser and to false by loadTeamMember. Together with the actual
     * user's db id, it decides useLocalData.
     */
    private boolean preferLocalData = false;
    /**
     * Inflates the rows built by addContentEntry and addActivityContentEntry.
     */
    private LayoutInflater inflater = (LayoutInflater) TimeDoctorApplication.context().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    private SyncStatusBox teamDetailsSyncStatusBox = null;
    private SwipeRefreshLayout teamDetailsSwipeRefresh = null;
    private LinearLayout teamDetailsActivityContentLayout = null;
    private LinearLayout teamDetailsActivityLayout = null;
    private LinearLayout teamDetailsLocationsLayout = null;
    private LinearLayout teamDetailsTimeWorkedContentLayout = null;
    private LinearLayout teamDetailsTimeWorkedLayout = null;
    private LinearLayout teamDetailsTopAppsAndSitesLayout = null;
    private LinearLayout teamDetailsTopAppsAndSitesContentLayout = null;
    private LinearLayout teamDetailsTopTasksLayout = null;
    private LinearLayout teamDetailsTopTasksContentLayout = null;

    private TeamDetailsPortraitImageView teamDetailsUserImage = null;
    private TextView teamDetailsActivityLabel = null;
    private TextView teamDetailsTaskName = null;
    private TextView teamDetailsStatus = null;
    private GoogleMap teamDetailsGoogleMap = null;
    private ScrollView teamDetailsContentScrollView = null;

    /**
     * True from startRefreshingTeamDetails until the response for the shown member arrives.
     * Together with TeamModel.isSyncing, it decides whether the swipe spinner shows.
     */
    private boolean isRefreshingTeamDetails = false;

    public TeamDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    /**
     * The parent is used only for layout params, since attachToRoot is false, so the caller must
     * add the view itself. The layout's root must be a TeamDetailsView or the cast fails.
     */
    public static TeamDetailsView inflate(ViewGroup parent, Context context) {
        return (TeamDetailsView) LayoutInflater.from(context).inflate(R.layout.team_details_view, parent, false);
    }

    private void initComponent() {
        // Both child layouts must contain every id looked up below. A missing one leaves its field
        // null and fails later, when that view is first used.
        if (DeviceHelper.isRunningOnTablet()) {
            inflate(getContext(), R.layout.team_details_view_child_tablet, this);
        } else {
            inflate(getContext(), R.layout.team_details_view_child, this);
        }

        setOrientation(LinearLayout.VERTICAL);
        final int lightLightGray = ContextCompat.getColor(getContext(), R.color.lightLightGray);
        setBackgroundColor(lightLightGray);
        // Animates the sections as their visibility flips between GONE and VISIBLE.
        setLayoutTransition(new LayoutTransition());

        teamDetailsSyncStatusBox = (SyncStatusBox) findViewById(R.id.teamDetailsSyncStatusBox);
        teamDetailsSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.teamDetailsSwipeRefresh);

        teamDetailsActivityContentLayout = (LinearLayout) findViewById(R.id.teamDetailsActivityContentLayout);

        teamDetailsTimeWorkedContentLayout = (LinearLayout) findViewById(R.id.teamDetailsTimeWorkedContentLayout);

        teamDetailsTopTasksContentLayout = (LinearLayout) findViewById(R.id.teamDetailsTopTasksContentLayout);
        teamDetailsTopAppsAndSitesContentLayout = (LinearLayout) findViewById(R.id.teamDetailsTopAppsAndSitesContentLayout);

        teamDetailsActivityLayout = (LinearLayout) findViewById(R.id.teamDetailsActivityLayout);
        teamDetailsLocationsLayout = (LinearLayout) findViewById(R.id.teamDetailsLocationsLayout);
        teamDetailsTimeWorkedLayout = (LinearLayout) findViewById(R.id.teamDetailsTimeWorkedLayout);
        teamDetailsTopTasksLayout = (LinearLayout) findViewById(R.id.teamDetailsTopTasksLayout);
        teamDetailsTopAppsAndSitesLayout = (LinearLayout) findViewById(R.id.teamDetailsTopAppsAndSitesLayout);

        teamDetailsUserImage = (TeamDetailsPortraitImageView) findViewById(R.id.teamDetailsUserImage);
        teamDetailsActivityLabel = (TextView) findViewById(R.id.teamDetailsActivityLabel);
        teamDetailsTaskName = (TextView) findViewById(R.id.teamDetailsTaskName);
        teamDetailsStatus = (TextView) findViewById(R.id.teamDetailsStatus);

        teamDetailsContentScrollView = (ScrollView) findViewById(R.id.teamDetailsContentScrollView);
        // Pull-to-refresh calls onRefresh on this view.
        teamDetailsSwipeRefresh.setOnRefreshListener(this);

        // On tablets a new map fragment is created and added to the container on each
        // construction. On phones the fragment is looked up from the inflated layout. Either way
        // the context must be a TimeDoctorActivity, or the cast fails.
        if (DeviceHelper.isRunningOnTablet()){
            TeamDetailsMapFragment teamDetailsMapFragment = new TeamDetailsMapFragment();
            if (teamDetailsMapFragment.getView() != null){
                teamDetailsMapFragment.getView().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                teamDetailsMapFragment.getView().setHorizontalScrollBarEnabled(false);
                teamDetailsMapFragment.getView().setVerticalScrollBarEnabled(false);
            }
            teamDetailsMapFragment.getMapAsync(this);
            // When the map is touched, the scroll view is told not to intercept the gesture, so a
            // drag pans the map rather than scrolling the page.
            teamDetailsMapFragment.setListener(new TeamDetailsMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    teamDetailsContentScrollView.requestDisallowInterceptTouchEvent(true);
                }
            });

            LinearLayout teamDetailsLocationsContainer = (LinearLayout) findViewById(R.id.teamDetailsLocationsContainer);
            FragmentTransaction transaction = ((TimeDoctorActivity) getContext()).getSupportFragmentManager().beginTransaction();
            // The tag carries the shared counter, so two views get distinct fragment tags: the
            // first gets the suffix 0, the next 1.
            transaction.add(teamDetailsLocationsContainer.getId(), teamDetailsMapFragment, "teamDetailsLocationsMap" + teamDetailsLocationsMapCounter++);
            transaction.commit();
        } else {
            // The phone layout must declare a fragment with this id. A null result here would fail
            // on getMapAsync.
            TeamDetailsMapFragment mapFragment = (TeamDetailsMapFragment) ((TimeDoctorActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.teamDetailsLocationsMap);
            mapFragment.getMapAsync(this);
            mapFragment.setListener(new TeamDetailsMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    teamDetailsContentScrollView.requestDisallowInterceptTouchEvent(true);
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this runs, populateLocations keeps the locations section hidden. Calling it here
        // draws markers for data that arrived before the map.
        teamDetailsGoogleMap = googleMap;
        populateLocations();
    }

    /**
     * True only for the signed-in user loaded through loadLocalUser. In that case the header adds
     * the on-this-device text, the team sync is skipped, and time worked takes the larger of the
     * server and local totals.
     */
    private boolean useLocalData() {
        return teamDetailsUser != null && teamDetailsUser.getDbId() == UserModel.instance().getActualUserId() && preferLocalData;
    }

    public TimeDoctorTeamUser getLoadedMember() {
        return teamDetailsUser;
    }

    public void loadLocalUser() {
        preferLocalData = true;
        loadTeamUser(TeamModel.instance().findTeamUserWithDbId(UserModel.instance().getActualUserId(), true));
    }

    public void loadTeamMember(Long teamUserId) {
        preferLocalData = false;
        loadTeamUser(TeamModel.instance().findTeamUserWithId(teamUserId));
    }

    /**
     * Sections are hidden first so the previous member's data is not shown under the new header.
     * The user is set before the request because the request uses its db id and the response is
     * matched against it. A null user sends no request and only resets the portrait.
     */
    private void loadTeamUser(TimeDoctorTeamUser teamUser) {
        hideAllSections();
        teamDetailsUser = teamUser;
        startRefreshingTeamDetails();
        updateForCurrentTeamMember();
    }

    private void hideAllSections() {
        teamDetailsActivityLayout.setVisibility(GONE);
        teamDetailsLocationsLayout.setVisibility(GONE);
        teamDetailsTimeWorkedLayout.setVisibility(GONE);
        teamDetailsTopTasksLayout.setVisibility(GONE);
        teamDetailsTopAppsAndSitesLayout.setVisibility(GONE);
    }

    /**
     * Without a member or a status object only the portrait is updated, and the labels keep their
     * previous values.
     */
    private void updateForCurrentTeamMember() {
        teamDetailsUserImage.setTeamUser(teamDetailsUser);
        if (teamDetailsUser != null && teamDetailsUser.getTimeDoctorTeamUserStatus() != null) {
            String onlineStatus = teamDetailsUser.getTimeDoctorTeamUserStatus().getStatus();
            // Computed for every status but used only in the last branch below.
            String lastSeen = DateTimeHelper.formatDateToWorkTimestampString(teamDetailsUser.getTimeDoctorTeamUserStatus().getLastWorkedOn(), UserModel.instance().getActualCompanyTime(), getContext());

            final String onThisDeviceText;
            if(useLocalData()) {
                onThisDeviceText = " " + getResources().getText(R.string.teamDetailsOnThisDevice);
            } else {
                onThisDeviceText = "";
            }

            String task = null;
            String status = null;

            // There are three cases. Online shows the task and no status line. Incomplete
            // registration shows only the status, since the task stays null and is hidden. Any
            // other status shows both the task and when the member last worked.
            if (onlineStatus.equalsIgnoreCase(ModelConstants.TEAM_STATUS_ONLINE)) {
                teamDetailsActivityLabel.setText(getResources().getText(R.string.teamDetailsCurrentActivity) + onThisDeviceText);
                task = teamDetailsUser.getTimeDoctorTeamUserStatus().getTaskName();
            } else if(onlineStatus.equalsIgnoreCase(ModelConstants.TEAM_STATUS_INCOMPLETE_REGISTRATION)){
                teamDetailsActivityLabel.setText(getResources().getText(R.string.teamDetailsMostRecentActivity) + onThisDeviceText);
                status = getResources().getString(R.string.teamIncompleteRegistration);
            } else {
                teamDetailsActivityLabel.setText(getResources().getText(R.string.teamDetailsMostRecentActivity) + onThisDeviceText);
                task = teamDetailsUser.getTimeDoctorTeamUserStatus().getTaskName();
                status = getResources().getString(R.string.teamLastWorked) + " " + lastSeen;
            }

            // A task that is null or only whitespace hides the row rather than showing a blank
            // line. The status check below follows the same rule.
            if (task == null || task.trim().isEmpty()) {
                teamDetailsTaskName.setVisibility(GONE);
            } else {
                teamDetailsTaskName.setText(task);
                teamDetailsTaskName.setVisibility(VISIBLE);
            }

            if (status == null || status.trim().isEmpty()) {
                teamDetailsStatus.setVisibility(GONE);
            } else {
                teamDetailsStatus.setText(status);
                teamDetailsStatus.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Unlike loadTeamUser, this does not hide the sections, so the old data stays visible until
     * the new response replaces it.
     */
    public void startRefreshing() {
        updateForCurrentTeamMember();
        startRefreshingTeamDetails();
        startRefreshingTeamStatus();
    }

    private void startRefreshingTeamStatus() {
        // For the local user no team sync is started, so the spinner depends only on the details
        // request.
        if (useLocalData()) {
            return;
        }

        // The end of this sync arrives as a MODEL_STOPPED_SYNC broadcast, which the receiver below
        // uses to refresh the header and the spinner.
        ModelManager.instance().syncTeam();
        checkRefreshStatus();
    }

    private void startRefreshingTeamDetails() {
        if (teamDetailsUser != null) {
            // The flag is set before the request so that checkRefreshStatus, called right after,
            // sees the request as pending and turns the spinner on.
            isRefreshingTeamDetails = true;
            WebClient.instance().requestTeamDetails(teamDetailsUser.getDbId(), this);
            checkRefreshStatus();
        }
    }

    @Override
    public void forceRefresh() {
        // No implementation
    }

    @Override
    public void onRefresh() {
        startRefreshing();
    }

    /**
     * Turning the spinner on is posted to the view's queue and skipped if it is already spinning.
     * Turning it off happens immediately.
     */
    private void checkRefreshStatus() {
        boolean isRefreshing = isRefreshingTeamDetails || TeamModel.instance().isSyncing();
        if (isRefreshing) {
            if (!teamDetailsSwipeRefresh.isRefreshing()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        teamDetailsSwipeRefresh.setRefreshing(true);
                    }
                });
            }
        } else {
            teamDetailsSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onOrientationChange(ViewGroup tdPager, ListView listView, ActionBar actionBar) {
        // This method is intentionally empty
    }

    @Override
    public void togglePane(boolean isTeamVisible) {
        // This method is intentionally empty
    }

    /**
     * Acts only on MODEL_STOPPED_SYNC broadcasts whose class extra matches TeamModel's canonical
     * name, ignoring case. Syncs of other models are ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws a NullPointerException, so a broadcast with no
            // action is dropped here.
            if (intent.getAction() == null) {
                return;
            }

            String className;
            switch (intent.getAction()) {
                case BaseModel.MODEL_STOPPED_SYNC:
                    className = intent.getStringExtra(BaseModel.MODEL_SYNC_CLASS);

                    if (className == null || !className.equalsIgnoreCase(TeamModel.class.getCanonicalName())) {
                        break;
                    }

                    updateForCurrentTeamMember();
                    checkRefreshStatus();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void startReceivingBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BaseModel.MODEL_STOPPED_SYNC);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public Long getCurrentObjectId() {
        // Returns the team user id (getId), not the db id used for requests, matching what
        // loadTeamMember and the saved state expect.
        return teamDetailsUser != null ? teamDetailsUser.getId() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the team user id is saved, so restoring always goes through loadTeamMember with
        // preferLocalData false, even if the member was first shown through loadLocalUser.
        if (teamDetailsUser != null) {
            outState.putLong(FrontendConstants.TEAM_DETAILS_USER_ID, teamDetailsUser.getId());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        if (inState.containsKey(FrontendConstants.TEAM_DETAILS_USER_ID)) {
            loadTeamMember(inState.getLong(FrontendConstants.TEAM_DETAILS_USER_ID));
        }
    }

    /**
     * Every response, whatever its name, rechecks the spinner. Only the team details response
     * stores data, under the member it was asked for; only the shown member's clears the details
     * flag.
     */
    @Override
    public void receiveApiResponse(HashMap<String, String> requestParams, HashMap<String, String> response,
                                          final String apiMethod, int status, String errorMessage) {
        if (apiMethod.equalsIgnoreCase(WebClientConstants.API_GET_TEAM_DETAILS)) {
            // Let the user know what's going on.
            teamDetailsSyncStatusBox.updateMessage(status);

            // Parsed data is stored under the asked user's db id and then read back by the
            // populate methods below, when that user is still the one shown.
            int requestedDbId = Integer.parseInt(requestParams.get(WebClientConstants.PARAM_USER_ID));
            TeamDetailsDataManager.instance().populateUserDetailsFromResponseData(response, status, requestedDbId);
            // Suppose db id 5 was requested and the view then switched to db id 7. When the
            // response for 5 arrives, it is stored but not shown, and the flag stays true until
            // the response for 7 comes in.
            if (teamDetailsUser != null && teamDetailsUser.getDbId() == requestedDbId) {
                populateUserDetails();
                isRefreshingTeamDetails = false;
            }
        }
        checkRefreshStatus();
    }

    /**
     * The activity and time-worked sections are always shown here. The other three sections set
     * their own visibility from their data and, for locations, from the map.
     */
    private void populateUserDetails() {
        teamDetailsActivityLayout.setVisibility(VISIBLE);
        teamDetailsTimeWorkedLayout.setVisibility(VISIBLE);

        populateActivity();
        populateLocations();
        populateTimeWorked();
        populateTopTasks();
        populateTopAppsAndSites();
    }

    private void populateActivity() {
        // Rows are rebuilt from scratch, so repeated responses do not append duplicates.
        teamDetailsActivityContentLayout.removeAllViews();

        for (TeamDetailsDataManager.TeamDetailsActivityContentEntry entry : TeamDetailsDataManager.instance().getActivitiesForUser(teamDetailsUser.getDbId())) {
            addActivityContentEntry(entry, teamDetailsActivityContentLayout);
        }
    }

    private void populateLocations() {
        boolean shouldShowMap = false;
        // Note that the tracking flag is read from the current active user, not from the member
        // shown. The map shows only when that flag is on, the member has stored locations, and the
        // map is ready.
        boolean isEnabledOnActualUser = UserModel.instance().getCurrentActiveUser() != null && (UserModel.instance().getCurrentActiveUser().getIsLocationTrackingEnabled() == true);
        boolean hasLocations = teamDetailsUser != null && !TeamDetailsDataManager.instance().getLocationsForUser(teamDetailsUser.getDbId()).isEmpty();

        if (isEnabledOnActualUser && hasLocations && teamDetailsGoogleMap != null) {
            shouldShowMap = true;
        }

        teamDetailsLocationsLayout.setVisibility(shouldShowMap ? VISIBLE : View.GONE);

        if (!shouldShowMap) {
            return;
        }

        // Removes the previous member's markers before this member's are added.
        teamDetailsGoogleMap.clear();

        boolean hasMarkers = false;
        
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (TeamDetailsDataManager.TeamDetailsLocationContentEntry location : TeamDetailsDataManager.instance().getLocationsForUser(teamDetailsUser.getDbId())) {
                teamDetailsGoogleMap.addMarker(location.getMarkerOptions());
                builder.include(location.getMarkerOptions().getPosition());
                hasMarkers = true;
        }
        
        // LatLngBounds.Builder.build throws when no point was included, so the camera moves only
        // after at least one marker has been added.
        if (hasMarkers) {
            DisplayMetrics display = new DisplayMetrics();
            TimeDoctorActivity.foremostActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
            int width = display.widthPixels;
            int height = display.widthPixels;
            int padding = 48;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
            teamDetailsGoogleMap.moveCamera(cu);
        }
    }

    private void populateTimeWorked() {
        teamDetailsTimeWorkedContentLayout.removeAllViews();

        Long timeToday = TeamDetailsDataManager.instance().getTimeTodayForUser(teamDetailsUser.getDbId());
        Long timeWeek = TeamDetailsDataManager.instance().getTimeWeekForUser(teamDetailsUser.getDbId());
        Long timeMonth = TeamDetailsDataManager.instance().getTimeMonthForUser(teamDetailsUser.getDbId());

        // For the local user, each period takes the larger of the server total and the locally
        // tracked total. For example, a server total of 3,600,000 and a local total of 5,400,000
        // shows 5,400,000.
        if(useLocalData()){
            timeToday = Math.max(timeToday.longValue(), TimeTrackingModel.instance().getTotalTimeForToday());
            timeWeek = Math.max(timeWeek.longValue(), TimeTrackingModel.instance().getTotalTimeForThisWeek());
            timeMonth = Math.max(timeMonth.longValue(), TimeTrackingModel.instance().getTotalTimeForThisMonth());
        }

        // Percentages are measured against an 8-hour day, a 40-hour week and a 160-hour month, in
        // milliseconds: 8 h is 28,800,000 ms, so 4 h gives 50. intValue truncates, so 3 h 59 m
        // gives 49.
        Double todayPercent = (timeToday.doubleValue() / FrontendConstants.TIME_WORKED_TODAY_THRESHOLD) * 100;
        Double weekPercent = (timeWeek.doubleValue() / FrontendConstants.TIME_WORKED_WEEK_THRESHOLD) * 100;
        Double monthPercent = (timeMonth.doubleValue() / FrontendConstants.TIME_WORKED_MONTH_THRESHOLD) * 100;

        // The time-worked rows pass false for isProductive, so addContentEntry paints their
        // duration red. They also pass a percent, so the progress bar shows.
        addContentEntry(getResources().getString(R.string.teamDetailsToday), timeToday, teamDetailsTimeWorkedContentLayout, false, todayPercent.intValue(), true);
        addContentEntry(getResources().getString(R.string.teamDetailsThisWeek), timeWeek, teamDetailsTimeWorkedContentLayout, false, weekPercent.intValue(), true);
        addContentEntry(getResources().getString(R.string.teamDetailsThisMonth), timeMonth, teamDetailsTimeWorkedContentLayout, false, monthPercent.intValue(), true);
    }

    private void populateTopTasks() {
        teamDetailsTopTasksContentLayout.removeAllViews();

        for (TeamDetailsDataManager.TeamDetailsContentEntry activityEntry : TeamDetailsDataManager.instance().getTopTasksForUser(teamDetailsUser.getDbId())) {
            addContentEntry(activityEntry, teamDetailsTopTasksContentLayout, null);

        }

        // The section stays hidden when the member has no top tasks, because no rows were added.
        teamDetailsTopTasksLayout.setVisibility(teamDetailsTopTasksContentLayout.getChildCount() > 0 ? VISIBLE : GONE);
    }

    private void populateTopAppsAndSites() {
        teamDetailsTopAppsAndSitesContentLayout.removeAllViews();

        for (TeamDetailsDataManager.TeamDetailsContentEntry slice : TeamDetailsDataManager.instance().getTopAppsAndWebsitesForUser(teamDetailsUser.getDbId())) {
            addContentEntry(slice, teamDetailsTopAppsAndSitesContentLayout, null);
        }

        // As with top tasks, the section is hidden when no app or site rows were added.
        teamDetailsTopAppsAndSitesLayout.setVisibility(teamDetailsTopAppsAndSitesContentLayout.getChildCount() > 0 ? VISIBLE : GONE);
    }

    private void addContentEntry(String title, Long time, LinearLayout fromLayout, boolean isProductive, Integer percent, boolean isPercentVisible) {
        addContentEntry(new TeamDetailsDataManager.TeamDetailsContentEntry(title, time, isPercentVisible, isProductive), fromLayout, percent);
    }

    /**
     * A null percent leaves the progress bar untouched, so only the time-worked rows show one. The
     * row is inflated without attaching and added at the end, after all of its parts are set.
     */
    private void addContentEntry(TeamDetailsDataManager.TeamDetailsContentEntry contentEntry, LinearLayout fromLayout, Integer percent) {
        View timeEntry = inflater.inflate(R.layout.time_worked_row, fromLayout, false);

        TextView time = (TextView) timeEntry.findViewById(R.id.timeWorkedDate);
        TextView duration = (TextView) timeEntry.findViewById(R.id.timeWorkedTime);

        time.setText(contentEntry.title());
        duration.setText(DateTimeHelper.formatMsToDetailedString(contentEntry.time(), true, getResources(), false));

        if (contentEntry.showPrecedingSeparator()) {
            timeEntry.findViewById(R.id.timeWorkedPrecedingSeparator).setVisibility(VISIBLE);
        }

        // setProgress clamps to the bar's range, so a week over the threshold, say a percent of
        // 130, shows as a full bar.
        if (percent != null) {
            ProgressBar pb = (ProgressBar) timeEntry.findViewById(R.id.timeWorkedProgress);
            pb.setVisibility(VISIBLE);
            pb.setProgress(percent);
        }

        if (!contentEntry.isProductive()) {
            duration.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        }

        fromLayout.addView(timeEntry);
    }

    /**
     * Builds one row per day, passing the computer, manual and mobile times to the progress view
     * together with a fixed last argument.
     */
    private void addActivityContentEntry(TeamDetailsDataManager.TeamDetailsActivityContentEntry contentEntry, LinearLayout fromLayout) {
        View dailyActivityItem = inflater.inflate(R.layout.team_details_daily_activity_item, fromLayout, false);

        TeamDetailsActivityProgressView dailyActivityProgress = (TeamDetailsActivityProgressView) dailyActivityItem.findViewById(R.id.teamDetailsDailyActivityProgress);
        TextView dailyActivityDay = (TextView) dailyActivityItem.findViewById(R.id.teamDetailsDailyActivityDay);

        dailyActivityProgress.setWorkTimes(contentEntry.getTimeComputer(), contentEntry.getTimeManual(), contentEntry.getTimeMobile(), 28800);

        dailyActivityDay.setText(contentEntry.getDay());

        fromLayout.addView(dailyActivityItem);
    }
}
