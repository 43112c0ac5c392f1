package com.garvero.timedoctor.app.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.AddNewTaskView;
import com.garvero.timedoctor.app.frontend.PaneBase;
import com.garvero.timedoctor.app.frontend.StartTaskView;
import com.garvero.timedoctor.app.frontend.TaskDetailsView;
import com.garvero.timedoctor.app.frontend.team.TeamDetailsView;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.KeyboardHelper;

/**
 * Singleton that shows at most one detail pane inside mParent. Pane ids are 1 (AddNewTaskView), 2
 * (StartTaskView), 3 (TaskDetailsView) and 4 (TeamDetailsView). An id of -1 means no pane is
 * shown.
 */
public class PaneManager implements OrientationChangeManagerListener {

    private static PaneManager mInstance;

    private int mCurrentPaneID = -1;
    /**
     * A Long, so that a null object id can be stored as given to showPane.
     */
    private Long mCurrentPaneObjectID = -1L;

    // the view which will host the pane
    private ViewGroup mParent;

    private PaneBase mCurrentPane;

    private boolean mIsPreviousPane = false;

    /**
     * On logout the shown pane is hidden.
     */
    private PaneManager() {
        OrientationChangeManager.instance().registerListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garvero.timedoctor.model.USER_LOGGED_OUT");

        BroadcastReceiver broadcastManager = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null)
                    return;

                String action = intent.getAction();
                switch (action) {
                    case "com.garvero.timedoctor.model.USER_LOGGED_OUT": {
                        hidePane();
                    }
                    break;
                }
            }
        };

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastManager, filter);

    }

    public static PaneManager instance() {
        if (mInstance == null)
            mInstance = new PaneManager();
        return mInstance;
    }

    public int getCurentPaneID() {
        return mCurrentPaneID;
    }

    public Long getCurentPaneObjectID() {
        return mCurrentPaneObjectID;
    }

    /**
     * Must be set before showPane or hidePane is called, since both use mParent without a null
     * check.
     */
    public void setParent(ViewGroup parent) {
        mParent = parent;
    }

    public ViewGroup getParent() {
        return mParent;
    }

    /**
     * Returns null unless the task details pane (id 3) is shown.
     */
    public TaskDetailsView getTaskDetatilsView() {
        if (mCurrentPaneID == 3)
            return (TaskDetailsView) mCurrentPane;
        return null;
    }

    /**
     * Returns null unless the add-task pane (id 1) is shown.
     */
    public AddNewTaskView getAddNewTaskView() {
        if (mCurrentPaneID == 1)
            return (AddNewTaskView) mCurrentPane;
        return null;
    }

    public boolean isPreviousPane() {
        return mIsPreviousPane;
    }

    public void setIsPreviousPane(boolean isPreviousPane) {
        mIsPreviousPane = isPreviousPane;
    }

    /**
     * Always inflates a new view, because panes are not cached here. An unknown id returns null.
     */
    private PaneBase createPane(int paneId) {
        switch (paneId) {

            case 1: {
                AddNewTaskView addNewTaskView = AddNewTaskView.inflate(mParent, mParent.getContext());
                // The add-task title depends on whether a task is being edited, so the title is
                // refreshed whenever its task changes.
                addNewTaskView.setOnTaskUpdatedListener(new AddNewTaskView.OnTaskUpdatedListener() {
                    @Override
                    public void onTaskUpdated(TimeDoctorTask task) {
                        updatePaneTitleInActionBar();
                    }
                });
                return addNewTaskView;
            }
            case 2:
                return (StartTaskView.inflate(mParent, mParent.getContext()));
            case 3:
                return (TaskDetailsView.inflate(mParent, mParent.getContext()));
            case 4:
                return (TeamDetailsView.inflate(mParent, mParent.getContext()));
        }
        return null;
    }

    /**
     * Ids 2 and 3 share a title. An unknown id gives 0.
     */
    private int getPaneTitleResourse(int paneId) {
        switch (paneId) {
            case 1:
                return R.string.genericNewTask;
            case 2:
            case 3:
                return R.string.activityTitleTaskDetails;
            case 4:
                return R.string.activityTitleTeam;
        }

        return 0;
    }

    /**
     * Returns a title derived from the pane's content, or null to fall back to the fixed resource.
     * Pane 4 uses the loaded member's name. Pane 1 shows the new-task title when no task is
     * edited, otherwise the task-details title.
     */
    private String getPaneTitleString(int paneId) {

        if (paneId == 4) {
            if (mCurrentPane != null && mCurrentPane instanceof TeamDetailsView) {
                TeamDetailsView teamDetails = (TeamDetailsView) mCurrentPane;
                if (teamDetails.getLoadedMember() != null) {
                    return teamDetails.getLoadedMember().getName();
                }
            }
        } else if (paneId == 1) {
            if(mCurrentPane != null && mCurrentPane instanceof AddNewTaskView) {
                AddNewTaskView addNewTaskView = (AddNewTaskView) mCurrentPane;
                int stringtId = addNewTaskView.getEditedTask() == null ?
                        getPaneTitleResourse(1) :
                        getPaneTitleResourse(3);
                return TimeDoctorApplication.context().getResources().getString(stringtId);

            }
        }

        return null;
    }

    public void updatePaneTitleInActionBar() {
        ActionBar actionBar = TimeDoctorActivity.foremostActivity().getSupportActionBar();
        if (actionBar != null) {

            if (getPaneTitleString(mCurrentPaneID) != null) {
                actionBar.setTitle(getPaneTitleString(mCurrentPaneID));

            } else {
                actionBar.setTitle(getPaneTitleResourse(mCurrentPaneID));
            }
        }
        // Runs even without an action bar, so the menu is still rebuilt for the current pane.
        TimeDoctorActivity.foremostActivity().invalidateOptionsMenu();
    }

    public void updatePaneTitleInActionBar(int titleResource) {
        ActionBar actionBar = TimeDoctorActivity.foremostActivity().getSupportActionBar();
        if (actionBar != null) {

            actionBar.setTitle(titleResource);
        }
        TimeDoctorActivity.foremostActivity().invalidateOptionsMenu();
    }

    /**
     * A new pane is created and loaded on every call, and its view takes the place of the one
     * shown, also for the same id.
     */
    public void showPane(int newPane, Long mObjectId) {
        // check of there is another screen shown already and if so remove it
        if (mCurrentPane != null) {
            mParent.removeView((View) mCurrentPane);

            mCurrentPane.stopReceivingBroadcasts();
            mCurrentPane.togglePane(false);
            mCurrentPane = null;
        }

        // Both ids are stored before loading, so the getters report the requested pane and object.
        mCurrentPaneID = newPane;
        mCurrentPaneObjectID = mObjectId;

        mCurrentPane = createPane(newPane);

        mCurrentPane.startReceivingBroadcasts();
        mCurrentPane.togglePane(true);
        mCurrentPane.forceRefresh();

        switch (newPane) {
            // A null object id is passed as 0 to the add-task pane.
            case 1:
                ((AddNewTaskView) mCurrentPane).loadTaskAndSelection(mObjectId != null ? mObjectId : 0, TaskManager.instance().getTaskSelection());

                break;
            case 4:
                ((TeamDetailsView) mCurrentPane).loadTeamMember(mObjectId);
                break;

            case 3:
                ((TaskDetailsView) mCurrentPane).loadTask(mObjectId);
                ((TaskDetailsView) mCurrentPane).updateView();
                break;
        }

        // Index 0 places the pane below mParent's existing children.
        mParent.addView((View) mCurrentPane, 0);

        // Focus is requested only after the editor is attached to the view tree.
        if(newPane == 1) {
            AddNewTaskView addNewTaskView = ((AddNewTaskView) mCurrentPane);
            addNewTaskView.requestTaskNameEditorFocus();
        }

    }

    /**
     * Does nothing when no pane is shown. It clears mIsPreviousPane only when leaving pane 1 or 2,
     * and always dismisses the keyboard. mCurrentPaneObjectID is kept.
     */
    public void hidePane() {

        if (mCurrentPaneID == -1)
            return;

        if (mCurrentPane != null) {
            mParent.removeView((View) mCurrentPane);
            mCurrentPane.stopReceivingBroadcasts();
            mCurrentPane.togglePane(false);
            mCurrentPane = null;
        }

        if ((mCurrentPaneID == 1 ||
                mCurrentPaneID == 2) &&
                mIsPreviousPane) {
            mIsPreviousPane = false;
        }

        mCurrentPaneID = -1;

        KeyboardHelper.dismissKeyboard();

    }

    @Override
    public void onOrientationChange(ViewGroup paneParent, ListView sideBar, ActionBar actionBar) {
        // don't do anything if no pane was open before rotation
        if (mCurrentPane == null)
            return;
        // Captured before hidePane resets the id and drops mCurrentPane. The object id is read
        // from the pane itself, so the object it has loaded now is restored. Because hidePane
        // runs, mIsPreviousPane is cleared for panes 1 and 2.
        int currentPane = mCurrentPaneID;
        Long object_id = mCurrentPane.getCurrentObjectId();

        hidePane();

        // paneParent is not used here; the pane is re-added to mParent.
        showPane(currentPane, object_id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mCurrentPane != null)
            mCurrentPane.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (mCurrentPane != null)
            mCurrentPane.onRestoreInstanceState(savedInstanceState);
    }

}
