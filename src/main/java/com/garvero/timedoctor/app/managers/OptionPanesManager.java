/*
 * Keeps one cached pane view per side-bar option and swaps the shown one inside a caller-supplied
 * parent, setting the action bar title to match. showPaneForOption looks a pane up in
 * mOptionPanes, creating and caching it on a miss, then detaches the previous pane, starts
 * broadcasts on the new one and refreshes it; hideCurrentPane undoes this. A logout broadcast and
 * an orientation change both deactivate every cached pane and empty the cache, so later calls
 * build fresh panes. mCurrentOption and mCurrentOptionPane are shared by all these paths, and -1
 * with null means nothing is shown.
 */
package com.garvero.timedoctor.app.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.app.frontend.OptionPaneDashboard;
import com.garvero.timedoctor.app.frontend.OptionPaneEditCategories;
import com.garvero.timedoctor.app.frontend.OptionPaneFeedback;
import com.garvero.timedoctor.app.frontend.OptionPaneSettings;
import com.garvero.timedoctor.app.frontend.OptionPaneTeam;
import com.garvero.timedoctor.app.frontend.OptionPaneTimeWorkedDetailed;
import com.garvero.timedoctor.app.frontend.PaneBase;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.utils.SideBarHelper;

public class OptionPanesManager implements OrientationChangeManagerListener {

    private final Resources mR;

    private static OptionPanesManager mInstance;

    private final SparseArray<PaneBase> mOptionPanes;
    private int mCurrentOption;
    private PaneBase mCurrentOptionPane;

    public int getCurrentOption() {
        return mCurrentOption;
    }

    private OptionPanesManager() {

        // Titles are read from application resources, so they do not depend on which activity is
        // in front.
        mR = TimeDoctorApplication.instance().getApplicationContext().getResources();

        mOptionPanes = new SparseArray<>();
        // -1 is the value hideCurrentPane sets and checks for to mean that no option is shown.
        mCurrentOption = -1;
        mCurrentOptionPane = null;

        // clear out all sub panes when the user logs out
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserModel.USER_WILL_LOGOUT);

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, filter);

        OrientationChangeManager.instance().registerListener(this);
    }

    /**
     * The first call runs the constructor, which registers the logout receiver and the orientation
     * listener; later calls return the same object.
     */
    public static OptionPanesManager instance() {
        if (mInstance == null)
            mInstance = new OptionPanesManager();
        return mInstance;
    }

    private PaneBase getOptionPaneForOption(int option, ViewGroup parent) {

        // check if the option exists and if so return it, if not create it
        PaneBase optionPane = mOptionPanes.get(option);
        // A cached pane that is still attached to a different parent, such as the container of an
        // earlier activity, is not reused: a new one is inflated for this parent and replaces the
        // cache entry. A detached pane, or one already in this parent, is reused.
        boolean optionAlienated = optionPane != null && ((View) optionPane).getParent() != null && ((View) optionPane).getParent() != parent;

        if (optionPane == null || optionAlienated) {
            optionPane = createOptionPaneForOption(option, parent);
        }

        return optionPane;
    }

    private PaneBase createOptionPaneForOption(int option, ViewGroup parent) {

        PaneBase newPane = null;

        // Options without a case here, such as conversations, give null and are not cached. Callers
        // must pass only the listed options.
        switch (option) {
            case FrontendConstants.OPTION_TIME_WORKED:
                newPane = (OptionPaneTimeWorkedDetailed.inflate(parent));
                break;
            case FrontendConstants.OPTION_DASHBOARD:
                newPane = (OptionPaneDashboard.inflate(parent));
                break;
            case FrontendConstants.OPTION_FEEDBACK:
                newPane = (OptionPaneFeedback.inflate(parent));
                break;
            case FrontendConstants.OPTION_TEAM:
                newPane = (OptionPaneTeam.inflate(parent));
                break;
            case FrontendConstants.OPTION_SETTINGS:
                newPane = (OptionPaneSettings.inflate(parent));
                break;
            case FrontendConstants.OPTION_EDIT_FOLDERS:
                // Folders and projects use the same class but are cached under separate keys, so
                // each option gets its own instance.
                newPane = (OptionPaneEditCategories.inflate(parent));
                break;
            case FrontendConstants.OPTION_EDIT_PROJECTS:
                newPane = OptionPaneEditCategories.inflate(parent);
                break;
        }

        // append replaces an existing entry for the same key, which is how an alienated pane is
        // swapped out of the cache.
        if (newPane != null)
            mOptionPanes.append(option, newPane);

        return newPane;

    }

    private String getOptionPaneTitleForOption(int option) {
        switch (option) {
            case FrontendConstants.OPTION_TIME_WORKED:
                return mR.getString(R.string.activityTitleTimeWorked);
            case FrontendConstants.OPTION_DASHBOARD:
                return mR.getString(R.string.activityTitleDashboard);
            case FrontendConstants.OPTION_FEEDBACK:
                return mR.getString(R.string.activityTitleFeedback);
            case FrontendConstants.OPTION_TEAM:
                return mR.getString(R.string.activityTitleTeam);
            case FrontendConstants.OPTION_SETTINGS:
                return mR.getString(R.string.activityTitleSettings);
            case FrontendConstants.OPTION_EDIT_FOLDERS:
                return mR.getString(R.string.activityTitleEditFolders);
            case FrontendConstants.OPTION_EDIT_PROJECTS:
                return mR.getString(R.string.activityTitleEditProjects);
        }

        // Options without a case give a null title.
        return null;
    }

    /**
     * When newOption equals the current option and its cached pane is the one shown, that pane is
     * re-activated and refreshed in place. Its view is not removed or re-added, and the title is
     * left as it is.
     */
    public void showPaneForOption(int newOption, ViewGroup viewParent, ActionBar actionBar) {
        // only swap the pane views when the option changes, or its pane was dropped (at logout)
        boolean show = newOption != mCurrentOption || mOptionPanes.get(newOption) != mCurrentOptionPane;
        // Example: showing the dashboard twice in a row leaves show false, so the second call only
        // restarts broadcasts, toggles the same view on and refreshes it. After logout has emptied
        // the cache, get returns null, show is true, and the old view is removed before a new pane
        // is built.
        if (show) {

            if (mCurrentOptionPane != null) {

                viewParent.removeView((View) mCurrentOptionPane);

                mCurrentOptionPane.stopReceivingBroadcasts();
                mCurrentOptionPane.togglePane(false);
                mCurrentOptionPane = null;
            }
        }

        mCurrentOption = newOption;
        mCurrentOptionPane = getOptionPaneForOption(newOption, viewParent);

        // Runs on every call, including the unchanged case, where the pane was never stopped
        // first.
        mCurrentOptionPane.startReceivingBroadcasts();
        mCurrentOptionPane.togglePane(true);

        if (show) {
            // Index 0 places the pane beneath the parent's other children, and MATCH_PARENT makes
            // it fill the parent in both directions.
            viewParent.addView((View) mCurrentOptionPane, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            actionBar.setTitle(getOptionPaneTitleForOption(newOption));
        }

        // The refresh happens on every call, so selecting the same option again reloads its
        // content.
        mCurrentOptionPane.forceRefresh();
    }

    public void hideCurrentPane(ViewGroup viewParent) {
        // check if we are here twice
        if (mCurrentOption == -1)
            return;

        if (mCurrentOptionPane != null) {
            viewParent.removeView((View) mCurrentOptionPane);
            mCurrentOptionPane.stopReceivingBroadcasts();
            mCurrentOptionPane.togglePane(false);
            mCurrentOptionPane = null;
        }

        // Leaving folder or project editing also finishes category editing.
        if (mCurrentOption == FrontendConstants.OPTION_EDIT_FOLDERS ||
           mCurrentOption == FrontendConstants.OPTION_EDIT_PROJECTS) {
            CategoryEditingManager.instance().handleFinishEditingCategories(true, false, false);
        }

        // Resetting to -1 makes a second call return at once and makes the next showPaneForOption
        // treat any option as a change.
        mCurrentOption = -1;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case UserModel.USER_WILL_LOGOUT: {

                    // Only the cached panes are stopped; the shown view stays in its parent, and
                    // mCurrentOption and mCurrentOptionPane keep their values, which is why
                    // showPaneForOption compares the current pane against the cache.
                    for (int i = 0; i < mOptionPanes.size(); i++) {
                        mOptionPanes.valueAt(i).stopReceivingBroadcasts();
                        mOptionPanes.valueAt(i).togglePane(false);
                    }
                    mOptionPanes.clear();
                }
                break;
            }

        }
    };

    @Override
    public void onOrientationChange(ViewGroup viewParent, ListView listView, ActionBar actionBar) {
        // don't do anything if no pane was open before rotation
        if (mCurrentOptionPane == null)
            return;

        // Saved first because hideCurrentPane sets mCurrentOption to -1. Hiding also finishes
        // category editing when a folder or project editor was open.
        int sideBarOption = mCurrentOption;

        // clear out options etc
        hideCurrentPane(viewParent);

        // The whole cache is dropped so every pane is inflated again for the new parent; the shown
        // pane, already stopped by hideCurrentPane, is no longer in the cache.
        for (int i = 0; i < mOptionPanes.size(); i++) {
            mOptionPanes.valueAt(i).stopReceivingBroadcasts();
            mOptionPanes.valueAt(i).togglePane(false);
        }
        mOptionPanes.clear();

        // set the current option again
        showPaneForOption(sideBarOption, viewParent, actionBar);

        // and highlight the item in side bar which is appropriate for this option
        int totalPosition = listView.getAdapter().getCount() - SideBarHelper.instance().getCurrentOptionCount();
        // Side-bar rows for options start at the adapter count minus the option count. Example: 10
        // rows with 4 options start at row 6, and an option at position 2 gives row 8, which is
        // checked and scrolled to.
        int positionWithinCurrentOptions = SideBarHelper.instance().getOptionPositionById(mCurrentOption);
        int itemToHighlight = totalPosition + positionWithinCurrentOptions;
        listView.setItemChecked(itemToHighlight, true);
        listView.setSelection(itemToHighlight);
    }

    /**
     * Nothing is kept across save and restore; onOrientationChange rebuilds the shown pane from
     * mCurrentOption instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
