/*
 * Owns one task pane: showTaskPane creates or reuses it and puts it into a host view, hideTaskPane
 * takes it out, and both switch the pane's broadcast listening and active state along with it. The
 * current TaskSelection from TaskManager drives the action bar title, which is a folder, project
 * or integration name, and which sidebar row is checked. It registers with
 * OrientationChangeManager when first created and rebuilds the pane on rotation. The integration
 * and permanent flags are only stored here for other code to read.
 */
package com.garvero.timedoctor.app.managers;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.TaskPane;
import com.garvero.timedoctor.app.frontend.adapters.BaseDataAdapter;
import com.garvero.timedoctor.app.frontend.adapters.SideBarListAdapter;
import com.garvero.timedoctor.service.managers.IntegrationManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ProjectModel;

/**
 * Shows the one task list pane in its host view and keeps the title and the sidebar's highlight
 * on the current selection.
 */
public class TaskPaneManager implements OrientationChangeManagerListener {

    /**
     * Created on the first instance() call, which is also when the orientation listener is
     * registered.
     */
    private static TaskPaneManager mInstance;

    /**
     * The pane last shown; it stays set after hiding so the next show can reuse it.
     */
    private TaskPane mTaskPane;
    private boolean mIsIntegration;
    private boolean mIsPermanent;

    private TaskPaneManager() {
        OrientationChangeManager.instance().registerListener(this);
    }

    public static TaskPaneManager instance() {
        if (mInstance == null)
            mInstance = new TaskPaneManager();
        return mInstance;
    }

    public boolean isIntegration() {
        return mIsIntegration;
    }

    public void setIntegration(boolean isIntegration) {
        mIsIntegration = isIntegration;
    }

    public boolean isPermanent() {
        return mIsPermanent;
    }

    public void setPermanent(boolean isPermanent) {
        mIsPermanent = isPermanent;
    }

    /**
     * The pane goes in as the host's first child, which a drawer host needs for its content. A
     * pane belongs to the activity that it was made in; another activity gets its own.
     */
    public void showTaskPane(ViewGroup parent) {
        // A new pane is made when there is none, when the host has another context, or when the
        // pane is still attached to a different host. Example: showing from a second activity
        // finds a different context and inflates a new pane, leaving the old one with its own
        // activity.
        if (mTaskPane == null || mTaskPane.getContext() != parent.getContext() || (mTaskPane.getParent() != null && mTaskPane.getParent() != parent))
            mTaskPane = TaskPane.inflate(parent);
        // Only a pane not yet attached is added and started, so a repeat call on the same host
        // neither adds it twice nor registers its receivers twice.
        if (mTaskPane.getParent() == null) {
            parent.addView(mTaskPane, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTaskPane.startReceivingBroadcasts();
            mTaskPane.togglePane(true);
        }
        // The refresh runs on every call, whether the pane was just added or was already shown.
        mTaskPane.forceRefresh();
        mTaskPane.handleNoTask();
    }

    public void hideTaskPane(ViewGroup parent) {
        // Returns at once when no pane exists or it is not attached; otherwise the pane is removed
        // from whatever parent holds it, not necessarily the one passed in.
        if (mTaskPane == null || mTaskPane.getParent() == null)
            return;
        ((ViewGroup) mTaskPane.getParent()).removeView(mTaskPane);
        // Mirrors showTaskPane, so a hidden pane stops reacting to updates.
        mTaskPane.stopReceivingBroadcasts();
        mTaskPane.togglePane(false);
    }

    public void updateFolderNameInActionBar(ActionBar actionBar) {
        if (actionBar != null)
            actionBar.setTitle(selectionName(TaskManager.instance().getTaskSelection()));
    }

    public void updateForCurrentFolder(ActionBar actionBar, SideBarListAdapter sideBar, ListView drawerList) {
        updateFolderNameInActionBar(actionBar);
        highlightSelection(TaskManager.instance().getTaskSelection(), sideBar, drawerList);
        // Only an attached pane is refreshed; a hidden one is refreshed when it is next shown.
        if (mTaskPane != null && mTaskPane.getParent() != null) {
            mTaskPane.forceRefresh();
            mTaskPane.handleNoTask();
        }
    }

    /**
     * Folder and project selections are looked up by id; any other selection is taken as an
     * integration whose key gets a capital first letter, so abc becomes Abc. A null selection
     * gives a null title.
     */
    private static String selectionName(TaskSelection selection) {
        if (selection == null)
            return null;
        if (selection.isFolderSelection())
            return FolderModel.instance().getFolderDisplayNameByDbId(selection.getSelectionId());
        if (selection.isProjectSelection())
            return ProjectModel.instance().getProjectNameByDbId(selection.getSelectionId());
        return IntegrationManager.getIntegrationDisplayName(selection.getSelectionKey());
    }

    // The selection's row follows its section's header row.
    private static void highlightSelection(TaskSelection selection, SideBarListAdapter sideBar, ListView drawerList) {
        if (selection == null || sideBar == null || drawerList == null)
            return;
        BaseDataAdapter<?> section;
        Object item;
        int header;
        if (selection.isFolderSelection()) {
            section = sideBar.getFoldersAdapter();
            item = FolderModel.instance().findFolderWithDbId(selection.getSelectionId());
            header = R.string.sidebarSectionFolders;
        } else if (selection.isProjectSelection()) {
            section = sideBar.getProjectsAdapter();
            item = ProjectModel.instance().findProjectWithDbId(selection.getSelectionId());
            header = R.string.sidebarSectionProjects;
        } else {
            section = sideBar.getIntegrationsAdapter();
            item = selection.getSelectionKey();
            header = R.string.sidebarSectionIntegrations;
        }
        // The header is found by its displayed text, so the sidebar's header items must be these
        // same strings.
        String headerTitle = TimeDoctorApplication.context().getString(header);
        // Example: with the Projects header at position 7 and the project at row 2 of its section,
        // position 10 is checked. With no matching header, or an item not in its section, nothing
        // is checked.
        for (int position = 0; position < sideBar.getCount(); position++) {
            if (headerTitle.equals(sideBar.getItem(position))) {
                int row = section.getPosition(item);
                if (row >= 0)
                    drawerList.setItemChecked(position + 1 + row, true);
                return;
            }
        }
    }

    @Override
    public void onOrientationChange(ViewGroup paneParent, ListView sideBar, ActionBar toolbar) {
        // Nothing happens when no pane is shown.
        if (mTaskPane == null || mTaskPane.getParent() == null)
            return;
        hideTaskPane(paneParent);
        // Clearing the field makes showTaskPane inflate a fresh pane, so the layout for the new
        // orientation is used.
        mTaskPane = null;
        showTaskPane(paneParent);
        updateFolderNameInActionBar(toolbar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
