/*
 * Displays one task, looked up by id through TaskModel, with its folder and project names and
 * today's tracked time formatted by DateTimeHelper. loadTask must run before updateView, which
 * does nothing while no task is loaded. Once startReceivingBroadcasts is called, any task update
 * or time change redraws the view until stopReceivingBroadcasts. As a PaneBase it also answers
 * forceRefresh and reports the task's id; its toggle, orientation and state hooks do nothing.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.DateTimeHelper;

/**
 * A task's name, folder, project and the time worked on it today.
 */
public class TaskDetailsView extends LinearLayout implements PaneBase {

    private TimeDoctorTask mTask;

    /**
     * Either broadcast only redraws from the task already held; it does not reload the task from
     * the model.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateView();
        }
    };

    public TaskDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The static inflate casts the root of task_details_view to this class, so this
        // constructor runs and fills the view with the child layout's rows.
        inflate(context, R.layout.task_details_view_child, this);
    }

    public static TaskDetailsView inflate(ViewGroup parent, Context context) {
        return (TaskDetailsView) LayoutInflater.from(context).inflate(R.layout.task_details_view, parent, false);
    }

    /**
     * The task by its row id.
     */
    public void loadTask(Long taskId) {
        // Gives null when no task has the id, and callers use that null to tell that the task is
        // gone.
        mTask = TaskModel.instance().findTaskWithId(taskId);
    }

    public TimeDoctorTask getEditedTask() {
        return mTask;
    }

    public void updateView() {
        if (mTask == null)
            return;
        ((TextView) findViewById(R.id.taskDetailsName)).setText(mTask.getName());
        ((TextView) findViewById(R.id.taskDetailsFolder)).setText(FolderModel.instance().getFolderDisplayNameByDbId(mTask.getFolderId()));
        // A task with no project, or one whose project is not found, shows the no-project text
        // instead.
        String project = ProjectModel.instance().getProjectNameByDbId(mTask.getProjectId());
        ((TextView) findViewById(R.id.taskDetailsProject)).setText(project != null ? project : getResources().getString(R.string.taskDetailsNoProject));
        ((TextView) findViewById(R.id.taskDetailsTimeToday)).setText(DateTimeHelper.formatMsToDetailedString(
                TimeTrackingModel.instance().getTaskTimeForToday(mTask.getDbId()), false, getResources(), false));
    }

    @Override
    public void forceRefresh() {
        // Reloading by id picks up fresh model data; with no task loaded, updateView simply
        // returns.
        if (mTask != null)
            loadTask(mTask.getId());
        updateView();
    }

    @Override
    public void togglePane(boolean isActive) {
    }

    @Override
    public Long getCurrentObjectId() {
        // Null when no task is loaded.
        return mTask == null ? null : mTask.getId();
    }

    @Override
    public void startReceivingBroadcasts() {
        // One receiver covers both task list changes and time changes, so edits and tracked time
        // both refresh the view.
        IntentFilter filter = new IntentFilter(TaskModel.TASKS_UPDATED);
        filter.addAction(TimeTrackingModel.TIME_CHANGED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onOrientationChange(ViewGroup paneParent, ListView sideBar, ActionBar toolbar) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
