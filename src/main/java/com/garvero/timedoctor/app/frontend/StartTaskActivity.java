/*
 * Shows the current task through a StartTaskView, with an up button and an edit menu for tasks
 * that are neither integrated nor permanent. If no user is logged in at creation, it waits for
 * USER_LOGGED_IN. On that broadcast it stops listening, adds the menu on a later main-loop pass
 * and closes if there is no current task. A logged-in user with no current task closes the screen
 * at once. The view's own broadcasts run from onResume to onPause, and leaving by Back may stop
 * the current task.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

public class StartTaskActivity extends TimeDoctorActivity {

    private Menu             startTaskMenu = null;
    private StartTaskView startTaskView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StartTaskView.inflate gets a null parent and this activity, and its result becomes the
        // whole content view.
        startTaskView = StartTaskView.inflate(null, this);
        setContentView(startTaskView);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without a login the current task cannot be checked yet, so the check waits for the login
        // broadcast.
        if (!UserModel.instance().isLoggedIn()) {
            startReceivingBroadcasts();
        } else {
            if (TaskManager.instance().getCurrentTask() == null) {
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Makes getIntent return the new intent, then redraws the task and time for it.
        setIntent(intent);

        startTaskView.updateCurrentlyDisplayedTask();
        startTaskView.updateCurrentlyDisplayedTime();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the login broadcast can add items after this call has returned.
        startTaskMenu = menu;
        inflateStartTaskMenu();
        return true;
    }

    private void inflateStartTaskMenu() {
        TimeDoctorTask task = TaskManager.instance().getCurrentTask();

        // startTaskMenu is null until onCreateOptionsMenu runs, and task is null when nothing is
        // current; either way nothing is added.
        if ((startTaskMenu != null) && (task != null) && !task.getIsIntegrated() && !task.getIsPermanent()) {
            getMenuInflater().inflate(R.menu.task_details, startTaskMenu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                // The result of addOrEditTaskIfAllowed is reported as whether the item was
                // handled.
                return TaskManager.instance().addOrEditTaskIfAllowed(TaskManager.instance().getCurrentTask());
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Any other item is also reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startReceivingBroadcasts in onResume.
        startTaskView.stopReceivingBroadcasts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTaskView.startReceivingBroadcasts();
        // Redraws the task on every resume, since it may have changed while paused.
        startTaskView.updateCurrentlyDisplayedTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A login that never came leaves the receiver registered.
        stopReceivingBroadcasts();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by Back also stops the current task, unless it is running on time.
        if (TimeTrackingModel.instance().getTrackingStatus() != ModelConstants.TRACKING_STATUS_RUNNING) {
            TaskManager.instance().stopCurrentTask(false, true);
        }
    }

    /**
     * Listens only for USER_LOGGED_IN; this is separate from the StartTaskView's own broadcasts.
     */
    public void startReceivingBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, intentFilter);
    }

    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case UserModel.USER_LOGGED_IN:
                    // The Handler is bound to this thread's looper, so the menu is inflated after
                    // this receiver returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            inflateStartTaskMenu();
                        }
                    });
                    // One-shot: the receiver stops listening after the first login.
                    stopReceivingBroadcasts();
                    if (TaskManager.instance().getCurrentTask() == null) {
                        finish();
                    }
                    break;
            }
        }
    };
}
