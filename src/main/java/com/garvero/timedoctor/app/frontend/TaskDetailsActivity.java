/*
 * Shows one task's details in a TaskDetailsView, reloading the task by the id in the intent each
 * time the screen resumes and closing the screen if no task is found. While resumed the view
 * listens for task and time broadcasts, and onPause stops them. The menu offers Edit only for
 * tasks that are neither integrated nor permanent, and Edit goes through TaskManager's permission
 * check.
 */
package com.garvero.timedoctor.app.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

/**
 * The details of the task named by the intent's row id, with Edit in the menu.
 */
public class TaskDetailsActivity extends TimeDoctorActivity {

    private TaskDetailsView mTaskDetailsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated without a parent and then set as the whole content.
        mTaskDetailsView = TaskDetailsView.inflate(null, this);
        setContentView(mTaskDetailsView);
        setTitle(R.string.activityTitleTaskDetails);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate picks up changes made while the screen was away; -1
        // is the fallback id when the intent lacks the extra.
        mTaskDetailsView.loadTask(getIntent().getLongExtra(FrontendConstants.PARAM_EXTRA_TASK, -1));
        if (mTaskDetailsView.getEditedTask() == null) {
            finish();
            return;
        }
        mTaskDetailsView.updateView();
        // Paired with stopReceivingBroadcasts in onPause, so updates arrive only while the screen
        // is in front.
        mTaskDetailsView.startReceivingBroadcasts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTaskDetailsView.stopReceivingBroadcasts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        TimeDoctorTask task = mTaskDetailsView.getEditedTask();
        // With no task loaded the Edit menu is still shown; an integrated or permanent task gets
        // no menu at all.
        if (task == null || (!task.getIsIntegrated() && !task.getIsPermanent()))
            getMenuInflater().inflate(R.menu.task_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                // The permission check's result is returned as whether the item was handled.
                return TaskManager.instance().addOrEditTaskIfAllowed(mTaskDetailsView.getEditedTask());
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
