/*
 * Shows the current task, its project, today's tracked time and a countdown to the reminder, and
 * lets the user stop the task or extend it by a preset or custom interval. The constructor
 * inflates the child layout and wires the stop and custom-time buttons. If the user is logged in
 * it fills the UI at once; otherwise it shows a progress section until a USER_LOGGED_IN broadcast
 * runs the same setup. Updates only arrive between startReceivingBroadcasts and
 * stopReceivingBroadcasts. The custom duration is kept in UserModel in milliseconds, set through
 * the picker dialog, and the dialog's values survive recreation through onSaveInstanceState and
 * onRestoreInstanceState.
 */
package com.garvero.timedoctor.app.frontend;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProject;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.DateTimeHelper;
import com.garvero.timedoctor.utils.DeviceHelper;

import net.simonvt.numberpicker.NumberPicker;

public class StartTaskView extends LinearLayout implements
        PaneBase, TaskDurationPicker.OnTaskDurationAcceptedListener {

	/**
	 * Last picker dialog created, either by the custom-time button or on restore. It stays null
	 * until then, and onSaveInstanceState skips all dialog state while it is null.
	 */
	private AlertDialog mTimePickerDialog;

    /**
     * Both custom buttons are assigned only in initTimeIntervalButtons; they show the hours part
     * and the minutes part of one stored custom duration.
     */
    private TimeIntervalButton mCustomHousIntervalButton;
    private TimeIntervalButton mCustomMinutesIntervalButton;

	/**
	 * Cached resources, used to pick the reminder hint string on every time update.
	 */
	private Resources mR;

    /**
     * Progress section and main content are shown alternately: progress before login, main content
     * after it.
     */
    private View startTaskViewProgressSection;
	private View startTaskViewMainContent;

    public StartTaskView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initComponent();
    }

    /**
     * The root of start_task_view must be a StartTaskView or the cast fails. Passing false means
     * the caller must add the returned view to the parent itself.
     */
    public static StartTaskView inflate(ViewGroup parent, Context context) {
        return (StartTaskView) LayoutInflater.from(context)
                .inflate(R.layout.start_task_view, parent, false);
    }

    private void initComponent() {
        // Child views must be attached to this layout before any findViewById call below.
        inflate(getContext(), R.layout.start_task_view_child, this);

        mR = getContext().getResources();

        findViewById(R.id.startTaskStopTimingBtn).setOnClickListener(
                new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TaskManager.instance().stopCurrentTask(false, true);
                        // On a phone the foremost activity is finished after stopping; a tablet
                        // keeps this pane on screen.
                        if (!DeviceHelper.isRunningOnTablet()) {
                            TimeDoctorActivity.foremostActivity().finish();
                        }
					}
				});

        findViewById(R.id.startTaskSetCustomTimeButton).setOnClickListener(
                new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Presets the picker to the stored custom duration, converted from milliseconds to
                // minutes and split into hours and minutes.
                int customTaskDurationInMinutes = DateTimeHelper
                        .fromMilisecondsToMinutes( UserModel.instance()
                                .getActualDefaultCustomTaskDuration() );
                int hours = DateTimeHelper
                        .getHoursFromTimeInMinutes( customTaskDurationInMinutes );
                int minutes = DateTimeHelper
                        .getMinutesFromTimeInMinutes( customTaskDurationInMinutes );

                // Kept in a field so onSaveInstanceState can read its pickers; this view is the
                // listener, so accepting calls onTaskDurationAccepted.
                mTimePickerDialog = TaskDurationPicker.createTimePickerAlert(
                        getContext(), hours,
                        minutes, StartTaskView.this, null, true);
			}
		});

        startTaskViewProgressSection = findViewById(R.id.progressSection);
        startTaskViewMainContent = findViewById(R.id.startTaskViewMainContent);

        // See if the user is already logged in, and set the UI right away.
        if(UserModel.instance().isLoggedIn()) {
            // Buttons are set up before the task and time texts; the receiver's login branch
            // repeats this same order.
            initTimeIntervalButtons();
            updateCurrentlyDisplayedTask();
            updateCurrentlyDisplayedTime();
        } else {
            // Not logged in yet: show progress and hide the content until the login broadcast
            // swaps them back.
            startTaskViewProgressSection.setVisibility(View.VISIBLE);
            startTaskViewMainContent.setVisibility(View.GONE);
        }
    }

    /**
     * Runs at construction when logged in and again on each login broadcast, so the labels and
     * listeners are simply set again, replacing the earlier ones.
     */
    private void initTimeIntervalButtons() {
        TimeIntervalButton interval15Min = (TimeIntervalButton) this
                .findViewById(R.id.startTask15MinTimeIntervalButton);

        TimeIntervalButton interval30Min = (TimeIntervalButton) this
                .findViewById(R.id.startTask30MinTimeIntervalButton);

        TimeIntervalButton interval45Min = (TimeIntervalButton) this
                .findViewById(R.id.startTask45MinTimeIntervalButton);

        TimeIntervalButton interval1Hour = (TimeIntervalButton) this
                .findViewById(R.id.startTask1HourTimeIntervalButton);

        TimeIntervalButton interval2Hours = (TimeIntervalButton) this
                .findViewById(R.id.startTask2HoursTimeIntervalButton);

        TimeIntervalButton interval4Hours = (TimeIntervalButton) this
                .findViewById(R.id.startTask4HoursTimeIntervalButton);

        // The label is only text; the duration actually used comes from getIntervalForButtonWithId
        // by view id, so each label must match its case there.
        interval15Min.setButtonText(Integer.toString(15),
                DateTimeHelper.TIME_DIMENSION_MINUTE);

        interval30Min.setButtonText(Integer.toString(30),
                DateTimeHelper.TIME_DIMENSION_MINUTE);

        interval45Min.setButtonText(Integer.toString(45),
                DateTimeHelper.TIME_DIMENSION_MINUTE);

        interval1Hour.setButtonText(Integer.toString(1),
                DateTimeHelper.TIME_DIMENSION_HOUR);

        interval2Hours.setButtonText(Integer.toString(2),
                DateTimeHelper.TIME_DIMENSION_HOUR);

        interval4Hours.setButtonText(Integer.toString(4),
                DateTimeHelper.TIME_DIMENSION_HOUR);

        interval15Min.setOnClickListener(new OnTimeIntervalButtonClick());
        interval30Min.setOnClickListener(new OnTimeIntervalButtonClick());
        interval45Min.setOnClickListener(new OnTimeIntervalButtonClick());

        interval1Hour.setOnClickListener(new OnTimeIntervalButtonClick());
        interval2Hours.setOnClickListener(new OnTimeIntervalButtonClick());
        interval4Hours.setOnClickListener(new OnTimeIntervalButtonClick());

        mCustomHousIntervalButton = (TimeIntervalButton) this
                .findViewById(R.id.startTaskCustomHousIntervalButton);

        mCustomMinutesIntervalButton = (TimeIntervalButton) this
                .findViewById(R.id.startTaskCustomMinutesIntervalButton);

        // Labels the custom buttons from the stored duration; needs both fields assigned just
        // above.
        updateCustomTimeButtonsText();

        mCustomHousIntervalButton.setOnClickListener(new OnTimeIntervalButtonClick());
        mCustomMinutesIntervalButton.setOnClickListener(new OnTimeIntervalButtonClick());
    }

    /**
     * Stateless forwarder, so each button gets its own instance without any shared state.
     */
    private class OnTimeIntervalButtonClick implements OnClickListener {

        @Override
        public void onClick(View v) {
            intervalBtnClick(v);
        }
    }

    /**
     * Stores the button's duration as the default task duration before asking TaskManager to
     * extend the current task. An id that is not in the switch stores 0.
     */
    private void intervalBtnClick(View v) {

        int timeIntervalForTask = getIntervalForButtonWithId(v.getId());

        UserModel.instance().setActualDefaultTaskDuration( timeIntervalForTask );
        TaskManager.instance().extendCurrentTaskUsingCurrentInterval();

        if( !DeviceHelper.isRunningOnTablet() ) {
            // On a phone the app moves on to the task list after extending.
            ActivityManager.instance().proceedToTasks( false );
        }
    }

    /**
     * Chooses how the custom slot reads. With 1 hour and 30 minutes both buttons are shown. With 2
     * hours and 0 minutes only the hours button is shown, centred. With 0 hours and 45 minutes
     * only the minutes button is shown. A zero duration shows "0" in the minutes button.
     */
    private void updateCustomTimeButtonsText() {

        // Reads the custom duration through the custom button's id case, which returns the stored
        // custom duration in milliseconds.
        int customTaskDurationInMinutes = DateTimeHelper
                .fromMilisecondsToMinutes(getIntervalForButtonWithId(mCustomHousIntervalButton
                        .getId()));

        int minutes = DateTimeHelper
                .getMinutesFromTimeInMinutes(customTaskDurationInMinutes);

        int hours = DateTimeHelper
                .getHoursFromTimeInMinutes(customTaskDurationInMinutes);

        if(minutes != 0 && hours != 0) {
            mCustomHousIntervalButton.setButtonText(Integer.toString(hours),
                    DateTimeHelper.TIME_DIMENSION_HOUR);

            mCustomMinutesIntervalButton.setButtonText(
                    Integer.toString(minutes),
                    DateTimeHelper.TIME_DIMENSION_MINUTE);

            // Both parts visible: hours right-aligned and minutes left-aligned, so the two buttons
            // read as one label.
            handleCustomTimeButtomChangingTime(true, true);
        } else if(minutes == 0 && hours != 0) {
            mCustomHousIntervalButton.setButtonText(Integer.toString(hours),
                    DateTimeHelper.TIME_DIMENSION_HOUR);

            handleCustomTimeButtomChangingTime(true, false);
        } else if(minutes != 0 && hours == 0) {
            mCustomMinutesIntervalButton.setButtonText(
                    Integer.toString(minutes),
                    DateTimeHelper.TIME_DIMENSION_MINUTE);

            handleCustomTimeButtomChangingTime(false, true);
        } else {
            // Zero duration still shows a minutes label, so the custom slot is never left empty.
            mCustomMinutesIntervalButton.setButtonText(
                    Integer.toString(0),
                    DateTimeHelper.TIME_DIMENSION_MINUTE);

            handleCustomTimeButtomChangingTime(false, true);
        }
    }

    /**
     * Maps a button id to its duration in milliseconds, returned as an int. The switch on R.id
     * values needs those ids to be compile-time constants.
     */
    private int getIntervalForButtonWithId(int id) {
        switch (id) {
            case R.id.startTask15MinTimeIntervalButton:

                return DateTimeHelper.fromMinutesToMiliseconds( 15 );

            case R.id.startTask30MinTimeIntervalButton:

                return DateTimeHelper.fromMinutesToMiliseconds( 30 );

            case R.id.startTask45MinTimeIntervalButton:

                return DateTimeHelper.fromMinutesToMiliseconds( 45 );

            case R.id.startTask1HourTimeIntervalButton:

                return DateTimeHelper.fromHoursToMiliseconds( 1 );

            case R.id.startTask2HoursTimeIntervalButton:

                return DateTimeHelper.fromHoursToMiliseconds( 2 );

            case R.id.startTask4HoursTimeIntervalButton:

                return DateTimeHelper.fromHoursToMiliseconds( 4 );

            case R.id.startTaskCustomHousIntervalButton:
            // Either half of the custom button yields the same stored custom duration, so both
            // extend the task identically.
            case R.id.startTaskCustomMinutesIntervalButton:

                return UserModel.instance().getActualDefaultCustomTaskDuration();

            default:
                return 0;
        }
    }

    /**
     * Sets visibility, layout weight and gravity for the custom buttons; weights are passed as
     * dimension resource ids. The pair (false, false) matches no branch and changes nothing;
     * updateCustomTimeButtonsText never passes it.
     */
    private void handleCustomTimeButtomChangingTime(boolean hoursVisible,
            boolean minutesVisible) {
        if(hoursVisible && minutesVisible) {
            mCustomHousIntervalButton.showButton(true);
            mCustomHousIntervalButton
                    .setWeight(R.dimen.start_task_central_button_part);
            mCustomHousIntervalButton.setGravity(Gravity.RIGHT
                    | Gravity.CENTER_VERTICAL);

            mCustomMinutesIntervalButton.showButton(true);
            mCustomMinutesIntervalButton
                    .setWeight(R.dimen.start_task_side_button_part);
            mCustomMinutesIntervalButton.setGravity(Gravity.LEFT
                    | Gravity.CENTER_VERTICAL);
        } else if(hoursVisible && !minutesVisible) {
            mCustomHousIntervalButton.showButton(true);
            mCustomHousIntervalButton
                    .setWeight(R.dimen.start_task_custom_time_button_part);
            mCustomHousIntervalButton.setGravity(Gravity.CENTER);

            mCustomMinutesIntervalButton.showButton(false);
        } else if(!hoursVisible && minutesVisible) {
            mCustomHousIntervalButton.showButton(false);

            mCustomMinutesIntervalButton.showButton(true);
            mCustomMinutesIntervalButton
                    .setWeight(R.dimen.start_task_custom_time_button_part);
            mCustomMinutesIntervalButton.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Returns without touching the text when no task is current or the task is not found. If
     * only the project is missing, the task name updates but the project text keeps its previous
     * value.
     */
    private void updateCurrentlyDisplayedTask(int idTaskOnTime) {

        TextView taskAndTimeleft = (TextView) this
                .findViewById(R.id.startTaskName);

        TextView taskProject = (TextView) this
                .findViewById(R.id.startTaskProjectName);

        // The guard reads the model's current task id, not the parameter, so it depends on the
        // model's state at call time.
        long currentTaskId = TimeTrackingModel.instance().getCurrentTaskId();

        if(currentTaskId == ModelConstants.TASK_ID_NULL)
            return;

        // The task is looked up by its database id; its project id then leads to the project name.
        TimeDoctorTask task = TaskModel.instance().findTaskWithDbId(
                idTaskOnTime);

        if(task == null) {
            return;
        }

        taskAndTimeleft.setText(task.getName());

        TimeDoctorProject project = ProjectModel.instance()
                .findProjectWithDbId(task.getProjectId());

        if(project == null) {
            return;
        }

        taskProject.setText(project.getName());
    }

    /**
     * Pulls today's total from the model; the TIME_CHANGED broadcast path passes the total from
     * the intent instead.
     */
    public void updateCurrentlyDisplayedTime() {
        long timeOnTaskMs = TimeTrackingModel.instance().getTotalTimeForToday();

        updateCurrentlyDisplayedTime(timeOnTaskMs);
    }

    public void updateCurrentlyDisplayedTask() {
        updateCurrentlyDisplayedTask(TimeTrackingModel.instance()
                .getCurrentTaskId());
    }

    /**
     * Sets three texts: today's total, the time to the reminder and a hint that tells whether the
     * reminder is still ahead or overdue.
     */
    private void updateCurrentlyDisplayedTime(long timeOnTaskMs) {
        TextView timeOnTaskTextView = (TextView) this
                .findViewById(R.id.startTaskTime);

        TextView timeOnTaskTextViewWhite = (TextView) this
                .findViewById(R.id.startTaskTimeWhite);

        TextView startTaskReminder = (TextView) this
                .findViewById(R.id.startTaskReminder);

        long timeUntilReminder = TimeTrackingModel.instance()
                .getTimeUntilTheReminder();

        String startTaskTime = DateTimeHelper.formatMsToString(timeOnTaskMs,
                "HH:mm:ss");
        timeOnTaskTextView.setText(startTaskTime);

        // The sign is dropped, so 90 seconds before and 90 seconds after the reminder print the
        // same time. The hint below tells the two apart.
        String startTaskTimeWhite = DateTimeHelper.formatMsToString(
                Math.abs(timeUntilReminder), "HH:mm:ss");
        timeOnTaskTextViewWhite.setText(startTaskTimeWhite);

        // Only a strictly positive value gives the normal hint; zero already counts as overdue.
        startTaskReminder.setText(timeUntilReminder > 0 ? mR
                .getString(R.string.reminderSelectorHint) : mR
                .getString(R.string.reminderSelectorHintOverdue));
    }

    /**
     * This pane has no selected object, so it reports no id.
     */
    @Override
    public Long getCurrentObjectId() {
        return null;
    }

    /**
     * No layout change is needed on rotation.
     */
    @Override
    public void onOrientationChange(ViewGroup listsView, final ListView taskListView,
                                    ActionBar actionBar) {
    }

    /* These are added because of PaneBase. */
    @Override
    public void togglePane(boolean changePane) {
    }

    /**
     * Does nothing; refreshes arrive through the broadcasts handled below.
     */
    @Override
    public void forceRefresh() {
    }

    /**
     * Routes the three actions registered in startReceivingBroadcasts; any other action is
     * ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case TimeTrackingModel.TIME_CHANGED:
                    // A TIME_CHANGED intent without the extra shows a total of 0.
                    long totalTimeOnTaskMs = intent.getLongExtra(
                            TimeTrackingModel.TIME_ON_TASK_MS,
                            0);
                    updateCurrentlyDisplayedTime(totalTimeOnTaskMs);

                    break;
                case TimeTrackingModel.TASK_CHANGED:
                    updateCurrentlyDisplayedTask();
                    break;
                // First login after construction: reveal the content and run the same setup the
                // constructor runs for a logged-in user.
                case UserModel.USER_LOGGED_IN:
                    startTaskViewMainContent.setVisibility(View.VISIBLE);
                    startTaskViewProgressSection.setVisibility(View.GONE);

                    initTimeIntervalButtons();
                    updateCurrentlyDisplayedTask();
                    updateCurrentlyDisplayedTime();
                    break;
            }

        }
    };

    /**
     * Registers with the application-context LocalBroadcastManager; stopReceivingBroadcasts must
     * be called with the same instance to unregister.
     */
    @Override
    public void startReceivingBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TimeTrackingModel.TIME_CHANGED);
        intentFilter.addAction(TimeTrackingModel.TASK_CHANGED);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).
                registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .unregisterReceiver(broadcastReceiver);
    }

    /**
     * Stores the accepted hours and minutes as the new custom default in milliseconds and relabels
     * the custom buttons. It does not extend the current task; that needs a click on a custom
     * button.
     */
    @Override
    public void onTaskDurationAccepted(int hours, int minutes) {
        UserModel.instance().setActualDefaultCustomTaskDuration(
                DateTimeHelper.fromTimeToMiliseconds(hours,minutes) );

        updateCustomTimeButtonsText();
    }

    /**
     * Saves whether the dialog is showing and the pickers' current values, then dismisses the
     * dialog so it does not outlive the view. The casts need both picker ids in the dialog layout.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mTimePickerDialog != null) {
            outState.putBoolean(FrontendConstants.TIME_PICKER_DIALOG_IS_SHOWING_KEY, mTimePickerDialog.isShowing());
            int hours = ((NumberPicker) mTimePickerDialog
                    .findViewById(R.id.timeDialogNumberPickerHours)).getValue();

            int minutes = ((NumberPicker) mTimePickerDialog
                    .findViewById(R.id.timeDialogNumberPickerMinutes))
                    .getValue();

            outState.putInt(FrontendConstants.TIME_PICKER_DIALOG_HOURS_KEY, hours);
            outState.putInt(FrontendConstants.TIME_PICKER_DIALOG_MINUTES_KEY, minutes);
            mTimePickerDialog.dismiss();
        }
    }

    /**
     * Recreates the dialog only if it was showing when saved, using the saved values, which
     * default to 0.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.getBoolean(FrontendConstants.TIME_PICKER_DIALOG_IS_SHOWING_KEY)) {
            int hours = savedInstanceState.getInt(FrontendConstants.TIME_PICKER_DIALOG_HOURS_KEY, 0);
            int minutes = savedInstanceState.getInt(FrontendConstants.TIME_PICKER_DIALOG_MINUTES_KEY, 0);

            mTimePickerDialog = TaskDurationPicker.createTimePickerAlert(
                    getContext(), hours, minutes, this, null,
                    true);
        }
    }

}
