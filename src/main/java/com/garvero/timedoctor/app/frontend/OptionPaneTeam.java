/*
 * Shows the team list from TeamAdapter inside a pull-to-refresh container and keeps the refresh
 * spinner in step with ModelManager's sync state. A pull, or forceRefresh, starts
 * ModelManager.syncTeam unless a sync is already running. The spinner is turned on by the STARTED
 * sync broadcast or on attach when a sync is under way. It is turned off by STOPPED or
 * NOT_ALLOWED, which are received only between attach and detach. The adapter's broadcasts are
 * switched separately through the PaneBase start/stop calls, and a scroll listener allows the pull
 * gesture only while the list sits at its top.
 */
package com.garvero.timedoctor.app.frontend;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.adapters.TeamAdapter;
import com.garvero.timedoctor.service.managers.ModelManager;

public class OptionPaneTeam extends LinearLayout implements PaneBase, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Final and built with the pane, so initComponent can hand it to the list during construction.
     */
    private final TeamAdapter mAdapter = new TeamAdapter();

    private SwipeRefreshLayout teamListSwipeRefresh = null;
    private ListView           teamList             = null;

    /**
     * Runs when the layout is inflated from XML. The child views are built here, so they exist
     * before the pane is attached.
     */
    public OptionPaneTeam(Context context, AttributeSet attr) {
        super(context, attr, 0);
        initComponent();
    }

    /**
     * The parent only supplies the context and layout params. Since attachToRoot is false, the
     * caller must add the result itself, and the cast needs the layout's root to be this class.
     */
    public static OptionPaneTeam inflate(ViewGroup parent) {
        return (OptionPaneTeam) LayoutInflater.from(parent.getContext()).inflate(R.layout.option_pane_team, parent, false);
    }

    @Override
    public void startReceivingBroadcasts() {
        if (mAdapter != null) {
            mAdapter.startReceivingBroadcasts();
        }
    }

    @Override
    public void stopReceivingBroadcasts() {
        if (mAdapter != null) {
            mAdapter.stopReceivingBroadcasts();
        }
    }

    @Override
    public void forceRefresh() {
        // Takes the same path as a user pull, so it is subject to the same check for a running
        // sync.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // A pull during a running sync starts no second sync and clears the spinner the gesture
        // showed. Otherwise the spinner stays up until a STOPPED or NOT_ALLOWED broadcast turns it
        // off.
        if (ModelManager.instance().getModelsAreSyncing()) {
            updateSwipeRefresh(false);
        } else {
            ModelManager.instance().syncTeam();
        }
    }

    private void initComponent() {
        // With three arguments this is View.inflate, not the static overload above. It inflates
        // the child layout into this pane and must run before the findViewById calls below.
        inflate(getContext(), R.layout.option_pane_team_child, this);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightLightGray));
        // Animates children being added, removed or changing visibility.
        setLayoutTransition(new LayoutTransition());

        teamList = (ListView) findViewById(R.id.teamList);

        teamListSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.teamListSwipeRefresh);
        teamListSwipeRefresh.setOnRefreshListener(this);

        teamList.setAdapter(mAdapter);

        // Needs teamList and teamListSwipeRefresh already looked up, since the scroll listener
        // reads both.
        configureScrolling();
    }

    /**
     * The sync receivers, the status box's too, are registered while the pane is on screen. They
     * are separate from start/stopReceivingBroadcasts, which only affect the adapter.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The status box is looked up on each attach rather than kept in a field. Automatic mode
        // is on only while attached and is switched off again in onDetachedFromWindow.
        SyncStatusBox syncStatusBox = (SyncStatusBox) findViewById(R.id.teamListSyncStatusBox);
        syncStatusBox.setIsAutomatic(true);
        startReceivingSyncBroadcasts();

        // Picks up a sync that was already running before this view was shown, since its STARTED
        // broadcast has already gone by.
        updateSwipeRefresh(ModelManager.instance().getModelsAreSyncing());
    }

    @Override
    protected void onDetachedFromWindow() {
        ((SyncStatusBox) findViewById(R.id.teamListSyncStatusBox)).setIsAutomatic(false);
        // Pairs with the registration in onAttachedToWindow, so the receiver is held only while
        // the pane is in a window.
        stopReceivingSyncBroadcasts();
        super.onDetachedFromWindow();
    }

    private void configureScrolling() {
        teamList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pixel top of the first visible row relative to the list, or 0 for an empty list.
                // For example, with row 0 scrolled up by 12 pixels this is -12, so pull stays
                // disabled even though firstVisibleItem is 0.
                int topOfTheList = (OptionPaneTeam.this.teamList == null ||
                        OptionPaneTeam.this.teamList.getChildCount() == 0)
                        ? 0
                        : OptionPaneTeam.this.teamList
                        .getChildAt(0).getTop();

                // Pull is allowed only with the list's first row fully shown and no refresh
                // running.
                teamListSwipeRefresh.setEnabled(firstVisibleItem == 0 && topOfTheList >= 0 && !teamListSwipeRefresh.isRefreshing());
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
            }
        });
    }

    private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than the three registered ones are ignored.
            switch (intent.getAction()) {
                case ModelManager.MODELS_STARTED_SYNCING:
                    updateSwipeRefresh(true);
                    break;
                // NOT_ALLOWED falls through and is handled like STOPPED.
                case ModelManager.MODELS_SYNCING_NOT_ALLOWED:
                case ModelManager.MODELS_STOPPED_SYNCING:
                    updateSwipeRefresh(false);
                    break;
            }
        }
    };

    private void startReceivingSyncBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ModelManager.MODELS_STARTED_SYNCING);
        intentFilter.addAction(ModelManager.MODELS_STOPPED_SYNCING);
        intentFilter.addAction(ModelManager.MODELS_SYNCING_NOT_ALLOWED);

        // Registered on the application context's manager, so it does not depend on which context
        // inflated the view.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(syncBroadcastReceiver, intentFilter);
    }

    private void stopReceivingSyncBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(syncBroadcastReceiver);
    }

    /**
     * Goes through post() so the change runs later on the UI thread. This includes the call from
     * onAttachedToWindow.
     */
    private void updateSwipeRefresh(final boolean refreshing) {
        post(new Runnable() {
            @Override
            public void run() {
                teamListSwipeRefresh.setRefreshing(refreshing);
            }
        });
    }

    /**
     * These PaneBase calls do nothing for this pane.
     */
    @Override
    public void onOrientationChange(ViewGroup headerPlaceholder, ListView leftListView, ActionBar actionBar) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void togglePane(boolean isActive) {
    }

    /**
     * Always null; this pane reports no current object id.
     */
    @Override
    public Long getCurrentObjectId() {
        return null;
    }
}
