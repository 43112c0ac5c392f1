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
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.app.frontend.PaneBase;
import com.garvero.timedoctor.app.frontend.StartTaskView;
import com.garvero.timedoctor.app.frontend.TaskDetailsView;
import com.garvero.timedoctor.app.frontend.team.TeamDetailsView;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.KeyboardHelper;

/**
 * Singleton that shows at most one detail pane inside mParent. Pane ids are the PANE_ID values of
 * FrontendConstants (AddNewTaskView, StartTaskView, TaskDetailsView and TeamDetailsView). An id
 * of -1 means no pane is shown.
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
        filter.addAction(UserModel.USER_LOGGED_OUT);

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null)
                    return;

                String action = intent.getAction();
                switch (action) {
                    case UserModel.USER_LOGGED_OUT: {
                        hidePane();
                    }
                    break;
                }
            }
        };

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, filter);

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
     * Returns null unless the task details pane is shown.
     */
    public TaskDetailsView getTaskDetatilsView() {
        if (mCurrentPaneID == FrontendConstants.PANE_ID_TASK_DETAILS)
            return (TaskDetailsView) mCurrentPane;
        return null;
    }

    /**
     * Returns null unless the add-task pane is shown.
     */
    public AddNewTaskView getAddNewTaskView() {
        if (mCurrentPaneID == FrontendConstants.PANE_ID_ADD_NEW_TASK)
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

            case FrontendConstants.PANE_ID_ADD_NEW_TASK: {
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
            case FrontendConstants.PANE_ID_START_TASK:
                return (StartTaskView.inflate(mParent, mParent.getContext()));
            case FrontendConstants.PANE_ID_TASK_DETAILS:
                return (TaskDetailsView.inflate(mParent, mParent.getContext()));
            case FrontendConstants.PANE_ID_TEAM_DETAILS:
                return (TeamDetailsView.inflate(mParent, mParent.getContext()));
        }
        return null;
    }

    /**
     * The start task and task details panes share a title. An unknown id gives 0.
     */
    private int getPaneTitleResourse(int paneId) {
        switch (paneId) {
            case FrontendConstants.PANE_ID_ADD_NEW_TASK:
                return R.string.genericNewTask;
            case FrontendConstants.PANE_ID_START_TASK:
            case FrontendConstants.PANE_ID_TASK_DETAILS:
                return R.string.activityTitleTaskDetails;
            case FrontendConstants.PANE_ID_TEAM_DETAILS:
                return R.string.activityTitleTeam;
        }

        return 0;
    }

    /**
     * Returns a title derived from the pane's content, or null to fall back to the fixed resource.
     * The team details pane uses the loaded member's name. The add-task pane shows the new-task
     * title when no task is edited, otherwise the task-details title.
     */
    private String getPaneTitleString(int paneId) {

        if (paneId == FrontendConstants.PANE_ID_TEAM_DETAILS) {
            if (mCurrentPane != null && mCurrentPane instanceof TeamDetailsView) {
                TeamDetailsView teamDetails = (TeamDetailsView) mCurrentPane;
                if (teamDetails.getLoadedMember() != null) {
                    return teamDetails.getLoadedMember().getName();
                }
            }
        } else if (paneId == FrontendConstants.PANE_ID_ADD_NEW_TASK) {
            if(mCurrentPane != null && mCurrentPane instanceof AddNewTaskView) {
                AddNewTaskView addNewTaskView = (AddNewTaskView) mCurrentPane;
                int stringId = addNewTaskView.getEditedTask() == null ?
                        getPaneTitleResourse(FrontendConstants.PANE_ID_ADD_NEW_TASK) :
                        getPaneTitleResourse(FrontendConstants.PANE_ID_TASK_DETAILS);
                return TimeDoctorApplication.context().getResources().getString(stringId);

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
    public void showPane(int newPane, Long objectId) {
        // check of there is another screen shown already and if so remove it
        if (mCurrentPane != null) {
            mParent.removeView((View) mCurrentPane);

            mCurrentPane.stopReceivingBroadcasts();
            mCurrentPane.togglePane(false);
            mCurrentPane = null;
        }

        // Both ids are stored before loading, so the getters report the requested pane and object.
        mCurrentPaneID = newPane;
        mCurrentPaneObjectID = objectId;

        mCurrentPane = createPane(newPane);

        mCurrentPane.startReceivingBroadcasts();
        mCurrentPane.togglePane(true);
        mCurrentPane.forceRefresh();

        switch (newPane) {
            // A null object id is passed as 0 to the add-task pane.
            case FrontendConstants.PANE_ID_ADD_NEW_TASK:
                ((AddNewTaskView) mCurrentPane).loadTaskAndSelection(objectId != null ? objectId : 0, TaskManager.instance().getTaskSelection());

                break;
            case FrontendConstants.PANE_ID_TEAM_DETAILS:
                ((TeamDetailsView) mCurrentPane).loadTeamMember(objectId);
                break;

            case FrontendConstants.PANE_ID_TASK_DETAILS:
                ((TaskDetailsView) mCurrentPane).loadTask(objectId);
                ((TaskDetailsView) mCurrentPane).updateView();
                break;
        }

        // Index 0 places the pane below mParent's existing children.
        mParent.addView((View) mCurrentPane, 0);

        // Focus is requested only after the editor is attached to the view tree.
        if(newPane == FrontendConstants.PANE_ID_ADD_NEW_TASK) {
            AddNewTaskView addNewTaskView = ((AddNewTaskView) mCurrentPane);
            addNewTaskView.requestTaskNameEditorFocus();
        }

    }

    /**
     * Does nothing when no pane is shown. It clears mIsPreviousPane only when leaving the add-task
     * or start task pane, and always dismisses the keyboard. mCurrentPaneObjectID is kept.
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

        if ((mCurrentPaneID == FrontendConstants.PANE_ID_ADD_NEW_TASK ||
                mCurrentPaneID == FrontendConstants.PANE_ID_START_TASK) &&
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
        // runs, mIsPreviousPane is cleared for the add-task and start task panes.
        int currentPane = mCurrentPaneID;
        Long objectId = mCurrentPane.getCurrentObjectId();

        hidePane();

        // paneParent is not used here; the pane is re-added to mParent.
        showPane(currentPane, objectId);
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
