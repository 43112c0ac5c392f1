/*
 * Hosts an AddNewTaskView for adding a new task or editing an existing one, picked by a task id
 * and a JSON task selection passed in the intent. A logged-in user's task is loaded at once.
 * Otherwise the view stays in progress mode until a USER_LOGGED_IN local broadcast arrives, which
 * loads the task and unregisters the receiver. The title switches between add and edit text
 * whenever the view reports a task update. A new intent delivered to a running instance reloads
 * from its extras, and the Done menu item hands completion to the view.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

public class AddNewTaskActivity extends TimeDoctorActivity
{
    private AddNewTaskView mActivityView;
    /**
     * Set to false on the first onResume, so the task name editor grabs focus only on the first
     * resume and not after returning from another screen.
     */
    private boolean mFirstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivityView = AddNewTaskView.inflate(null, this);
        setContentView(mActivityView);

        // Keeps the title in step with the view, e.g. switching to the edit title once an existing
        // task is loaded.
        mActivityView.setOnTaskUpdatedListener(new AddNewTaskView.OnTaskUpdatedListener()
        {
            @Override
            public void onTaskUpdated(TimeDoctorTask task)
            {
                setTitle();
            }
        });

        // Enable up navigation
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Chooses between loading now and waiting for the login broadcast.
        if (UserModel.instance().isLoggedIn())
        {
            loadTaskAndFolderFromIntent();
        }
        else
        {
            // Keeps the view in progress mode until the receiver loads the task.
            mActivityView.setInProgressMode(true);
            startReceivingBroadcasts();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replaces the stored intent so loadTaskAndFolderFromIntent reads the new extras instead
        // of those from the original launch.
        setIntent(intent);
        loadTaskAndFolderFromIntent();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mFirstResume)
        {
            mFirstResume = false;
            mActivityView.requestTaskNameEditorFocus();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A login that never came leaves the receiver registered.
        stopReceivingBroadcasts();
    }

    private void setTitle()
    {
        int titleReference;
        // A null edited task means the view is adding a new task; any loaded task gives the edit
        // title.
        if (mActivityView.getEditedTask() == null)
            titleReference = R.string.activityTitleAddNewTask;
        else
            titleReference = R.string.activityTitleEditTask;
        setTitle(getResources().getString(titleReference));
    }

    private void loadTaskAndFolderFromIntent()
    {
        Intent intent = getIntent();
        // A missing extra yields 0, which is passed to the view unchanged.
        long taskId = intent.getLongExtra(FrontendConstants.PARAM_EXTRA_TASK, 0L);
        final String selectionString =
                intent.getStringExtra(FrontendConstants.PARAM_EXTRA_TASK_SELECTION);
        TaskSelection selection = TaskSelection.readFromJson(selectionString);
        mActivityView.loadTaskAndSelection(taskId, selection);
        setTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_new_task, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up navigation behaves like the Back key.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        else if (id == R.id.action_done)
        {
            mActivityView.finishEditingTask(false);
            return true;
        }

        else if (id == R.id.action_cancel) {
            onBackPressed();
            return true;
        } else {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }
    }

    // Loads the task once the user has logged in
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction()) {
                case UserModel.USER_LOGGED_IN:
                    loadTaskAndFolderFromIntent();
                    mActivityView.setInProgressMode(false);
                    // Unregisters after the first login, so later login broadcasts do not reload
                    // the task over the user's edits.
                    stopReceivingBroadcasts();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered only from onCreate when the user is logged out.
     */
    public void startReceivingBroadcasts()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, filter);
    }

    public void stopReceivingBroadcasts()
    {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }
}
