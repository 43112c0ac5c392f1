/*
 * Wraps one TeamDetailsView, which is loaded with the local user when the pane is built. Broadcast
 * start and stop are passed straight to that view. forceRefresh asks it to refresh only once a
 * member is loaded, and the other PaneBase calls do nothing.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.frontend.team.TeamDetailsView;

public class OptionPaneTimeWorkedDetailed extends LinearLayout implements PaneBase {

    private TeamDetailsView timeWorkedView = null;

    public OptionPaneTimeWorkedDetailed(Context context, AttributeSet attr) {
        super(context, attr, 0);
        initComponent();
    }

    /**
     * The parent only supplies the context and layout params. The cast needs the layout's root to
     * be this class, and the caller adds the result itself.
     */
    public static OptionPaneTimeWorkedDetailed inflate(ViewGroup parent) {
        return (OptionPaneTimeWorkedDetailed) LayoutInflater.
                from(parent.getContext()).inflate(R.layout.option_pane_time_worked_detailed, parent, false);
    }

    private void initComponent() {
        inflate(getContext(), R.layout.option_pane_time_worked_detailed_child, this);
        timeWorkedView = (TeamDetailsView) findViewById(R.id.timeWorkedView);

        // If the child layout has no timeWorkedView, nothing is loaded and both broadcast methods
        // do nothing.
        if (timeWorkedView != null) {
            timeWorkedView.loadLocalUser();
        }
    }

    @Override
    public void startReceivingBroadcasts() {
        if (timeWorkedView != null) {
            timeWorkedView.startReceivingBroadcasts();
        }
    }

    @Override
    public void stopReceivingBroadcasts() {
        if (timeWorkedView != null) {
            timeWorkedView.stopReceivingBroadcasts();
        }
    }

    @Override
    public void forceRefresh() {
        // With no member loaded there is nothing to refresh, so the call has no effect.
        if (timeWorkedView.getLoadedMember() != null) {
            timeWorkedView.startRefreshing();
        }
    }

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

    @Override
    public Long getCurrentObjectId() {
        return null;
    }
}
