/*
 * Keeps the user's task selection, text filter, sort order and edited-task id, and drives
 * starting, stopping, extending and toggling of time tracking through TaskModel, TimeTrackingModel
 * and NotificationManager. Changes are announced to listeners as LocalBroadcastManager intents
 * keyed by the constants below. The single instance registers a receiver when it is created. That
 * receiver re-checks the selection on data updates, runs a one-second UI update timer only while
 * the app is in the foreground, and arms or cancels a midnight alarm and a periodic upload alarm
 * on login and logout. Tracking state must change before the timer is started, because the timer
 * checks the work mode.
 */
package com.garvero.timedoctor.service.managers;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.CompanyModel;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCompany;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.DateTimeHelper;

import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

public class TaskManager {

    /**
     * Created on the first call to instance() and never reset in this class.
     */
    private static TaskManager mInstance;
    /**
     * Starts at the inbox folder and never becomes null, because setTaskSelection ignores null.
     */
    private TaskSelection mTaskSelection;
    /**
     * Set by addOrEditTaskIfAllowed before it broadcasts an editing request, so receivers can read
     * it back. The default is 0 until something sets it.
     */
    private long mCurrentEditedTaskID;
    /**
     * Passed to TaskModel when tasks are listed, and sent as the TASK_FILTER extra whenever it is
     * set.
     */
    private String mCurrentTaskFilter;
    /**
     * Bridges the timer thread to the thread that created this manager, so listener updates run on
     * that thread's looper.
     */
    private Handler mListenersUpdateHandler;
    /**
     * Null whenever no timer runs. The start and stop methods use null as their only running flag.
     */
    private Timer mTrackingNotificationsTimer;
    private Logger mLog;

    // Notification events
    public static final String TASK_FILTER_CHANGED = "com.garvero.timedoctor.managers.TASK_FILTER_CHANGED";
    public static final String TASK_FILTER = "com.garvero.timedoctor.managers.TASK_FILTER";
    public static final String TASK_ORDER_CHANGED = "com.garvero.timedoctor.managers.TASK_ORDER_CHANGED";
    public static final String TASK_ORDER = "com.garvero.timedoctor.managers.TASK_ORDER";
    public static final String SELECTION_CHANGED = "com.garvero.timedoctor.managers.SELECTION_CHANGED";
    public static final String TASK_DETAILS_REQUESTED = "com.garvero.timedoctor.managers.TASK_DETAILS_REQUESTED";
    public static final String TASK_EDITING_REQUESTED = "com.garvero.timedoctor.managers.TASK_EDITING_REQUESTED";
    public static final String TASK_EXTENSION_REQUESTED = "com.garvero.timedoctor.managers.TASK_EXTENSION_REQUESTED";
    public static final String TASK_EXTENDED = "com.garvero.timedoctor.managers.TASK_EXTENDED";
    /**
     * TARGET_TASK_ID carries a task id and TARGET_SELECTION carries a selection as JSON. Either
     * extra is left out when its value is null.
     */
    public static final String TARGET_TASK_ID = "com.garvero.timedoctor.managers.TARGET_TASK_ID";
    public static final String TARGET_SELECTION = "com.garvero.timedoctor.managers.TARGET_SELECTION";
    public static final String TASK_STOPPED = "com.garvero.timedoctor.managers.TASK_STOPPED";
    /**
     * Boolean extra of TASK_STOPPED. It is true when a task is stopped from toggleTask or
     * deleteTask and false on logout.
     */
    public static final String TASK_STOPPED_CLOSE_TAB = "com.garvero.timedoctor.managers.TASK_STOPPED_CLOSE_TAB";

    // Service action for restarting control at "midnight"
    public static final String MIDNIGHT_CONTROL = "com.garvero.timedoctor.managers.MIDNIGHT_CONTROL";
    // Service action for control of time uploading every 15 mins
    public static final String UPLOAD_CONTROL = "com.garvero.timedoctor.managers.UPLOAD_CONTROL";

    private TaskManager() {
        mTaskSelection = new TaskSelection(TaskSelection.SelectionType.FOLDER, ModelConstants.FOLDER_ID_INBOX, null);
        mCurrentTaskFilter = "";
        mLog = LoggingManager.getLogger(getClass());
        // Handler's no-argument constructor binds to the current thread's Looper. The first call
        // to instance() must therefore happen on a thread that has one, normally the main thread.
        mListenersUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // The message content is ignored, so each tick of the timer just asks
                // TimeTrackingModel to push the active time to its listeners.
                TimeTrackingModel.instance().notifyListenersAboutActiveTimeChange();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FolderModel.FOLDERS_UPDATED);
        intentFilter.addAction(ProjectModel.PROJECTS_UPDATED);
        intentFilter.addAction(TaskModel.TASKS_UPDATED);
        intentFilter.addAction(TimeDoctorActivity.APPLICATION_WENT_BACKGROUND);
        intentFilter.addAction(TimeDoctorActivity.APPLICATION_WENT_FOREGROUND);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        intentFilter.addAction(UserModel.USER_WILL_LOGOUT);
        // The broadcastReceiver field is declared at the end of the class, but Java runs field
        // initializers before the constructor body, so it is already set here.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, intentFilter);
    }

    public static TaskManager instance() {
        if (mInstance == null) {
            mInstance = new TaskManager();
        }
        return mInstance;
    }

    /**
     * Forces creation early so the receiver is registered before login or data-update broadcasts
     * are sent.
     */
    public static void init() {
        instance();
    }

    public TaskSelection getTaskSelection() {
        return mTaskSelection;
    }

    /**
     * Null or equal selections return early, so a no-op produces no broadcast, no save and no
     * sync. Otherwise listeners are notified, the selection is persisted, and the integration to
     * sync is set. An integration selection passes its key and triggers a server sync only when
     * that integration is outdated. Any other selection clears the key with null.
     */
    public void setTaskSelection(TaskSelection selection) {
        if (selection == null) {
            return;
        }

        if (mTaskSelection.equals(selection)) {
            return;
        }

        mTaskSelection = selection;
        notifyListenersAboutCurrentSelectionChange();

        saveCurrentSelection();

        if (selection.isIntegrationSelection()) {
            ModelManager.instance().setIntegrationToSync(selection.getSelectionKey());
            if (TaskModel.instance().integrationIsOutdated(selection.getSelectionKey())) {
                TaskModel.instance().syncWithServer();
            }
        } else {
            ModelManager.instance().setIntegrationToSync(null);
        }

        TestingManager.reportAnalyticEvent("Task selection changed");
    }

    /**
     * Falls back to the default selection when the current one is no longer valid for the user. It
     * goes through setTaskSelection, so the replacement is broadcast and saved like any other
     * change.
     */
    public void validateTaskSelection() {
        if (mTaskSelection == null) {
            return;
        }
        if (!mTaskSelection.isValidForCurrentUser()) {
            setTaskSelection(TaskSelection.getDefaultSelection());
        }
    }

    public String getCurrentTaskFilter() {
        return mCurrentTaskFilter;
    }

    /**
     * Broadcasts even when the new filter equals the old one, unlike setTaskSelection.
     */
    public void setCurrentTaskFilter(String mCurrentTaskFilter) {
        this.mCurrentTaskFilter = mCurrentTaskFilter;
        notifyListenersAboutCurrentTaskFilterChange();
    }

    /**
     * The sort order is stored in UserModel, not in this manager.
     */
    public int getCurrentTaskSortingOrder() {
        return UserModel.instance().getActualTaskSortingOrder();
    }

    public void setCurrentTaskSortingOrder(int sortingOrder) {
        UserModel.instance().setActualTaskSortingOrder(sortingOrder);
        notifyListenersAboutCurrentTaskSortingOrderChange();
    }

    public void toggleCurrentTaskSortingOrder() {
        int order = getCurrentTaskSortingOrder();
        // Cycles ascending -> descending -> natural -> ascending
        switch (order) {
            case ModelConstants.ORDER_ASCENDING:
                order = ModelConstants.ORDER_DESCENDING;
                break;
            case ModelConstants.ORDER_DESCENDING:
                order = ModelConstants.ORDER_NATURAL;
                break;
            // Any other stored value restarts the cycle at ascending.
            default:
                order = ModelConstants.ORDER_ASCENDING;
                break;
        }
        setCurrentTaskSortingOrder(order);
    }

    public long getCurrentEditedTaskID() {
        return mCurrentEditedTaskID;
    }

    public void setCurrentEditedTaskID(long currentEditedTaskID) {
        this.mCurrentEditedTaskID = currentEditedTaskID;
    }

    /**
     * Writes the selection as JSON into the company's last-folder field and sends the company to
     * CompanyModel. It assumes a current active user exists.
     */
    private void saveCurrentSelection() {
        TimeDoctorCompany company = UserModel.instance().getCurrentActiveUser().getTimeDoctorCompany();
        company.setLastFolder(getTaskSelection().saveToJson());
        CompanyModel.instance().updateCompany(company);
    }

    /**
     * Combines the selection, the text filter and the sort order in a single query.
     */
    public List<TimeDoctorTask> getTasksForCurrentSelection() {
        boolean isIntegrationSelection = mTaskSelection.isIntegrationSelection();
        return TaskModel.instance().getActiveTasks(mTaskSelection, mCurrentTaskFilter,
                getCurrentTaskSortingOrder(), isIntegrationSelection);
    }

    /**
     * Ignores the text filter. Together with the next method, a caller can tell an empty selection
     * from one whose tasks are all hidden by the filter.
     */
    public boolean hasTasksInCurrentSelection() {
        boolean isIntegrationSelection = mTaskSelection.isIntegrationSelection();
        return TaskModel.instance().hasActiveTasks(mTaskSelection,
                isIntegrationSelection);
    }

    public boolean hasTasksInCurrentSelectionAndFilter() {
        boolean isIntegrationSelection = mTaskSelection.isIntegrationSelection();
        return TaskModel.instance().hasActiveTasks(mTaskSelection, mCurrentTaskFilter,
                isIntegrationSelection);
    }

    /**
     * Any work mode other than mobile has no current task here, so callers get null.
     */
    public TimeDoctorTask getCurrentTask() {
        if (TimeTrackingModel.instance().getCurrentWorkMode() != ModelConstants.WORK_MODE_MOBILE)
            return null;
        return TaskModel.instance().findTaskWithDbId(TimeTrackingModel.instance().getCurrentTaskId());
    }

    /**
     * Tracking starts before the timer because startTrackingNotificationsTimer refuses to run
     * unless the work mode is already mobile. The extension request is broadcast only when
     * checkRequired is true.
     */
    public void startTask(TimeDoctorTask task, boolean checkRequired) {
        if (task == null)
            return;

        TimeTrackingModel.instance().startWorkingOnTask(task);
        startTrackingNotificationsTimer();
        NotificationManager.instance().scheduleNotificationForCurrentTracking(false);
        extendCurrentTask(checkRequired);

        TestingManager.reportAnalyticEvent("Started Tracking A Task");
    }

    /**
     * Adds nothing directly. It shows a confirmation dialog on the foremost activity, and the time
     * is added only when OK is pressed. When the range overlaps other tasks, the message also
     * lists their unique names.
     */
    public void addManualTime(TimeDoctorTask task, Date startDate, Long duration) {
        if (task == null)
            return;

        Resources res = TimeDoctorApplication.context().getResources();
        List<TimeDoctorTask> overlappingTasks = TimeTrackingModel.instance().getAllUniqueOverlappingTasks(startDate, duration);
        String timeSpent = DateTimeHelper.formatMsToDetailedString(duration, false, res, false);
        String message;
        String title;

        if (overlappingTasks != null && overlappingTasks.size() > 0) {
            String taskList = "";
            for (int i = 0; i < overlappingTasks.size(); i++) {
                // A separator is appended after every name but the last. For tasks A, B and C the
                // list is " - A\n - B\n - C".
                String separator = i < (overlappingTasks.size() - 1) ? "\n" : "";
                taskList = taskList + " - " + overlappingTasks.get(i).getName() + separator;
            }

            title = res.getString(R.string.taskDetailsManualTimeOverlapTitle);
            message = res.getString(R.string.taskDetailsManualTimeOverlapMessage);
            // The overlap message resource takes two format arguments, the duration text and the
            // task list. The plain message below takes only the duration.
            message = new Formatter().format(message, timeSpent, taskList).toString();
        } else {
            title = res.getString(R.string.taskDetailsAddManualTimeTitle);
            message = res.getString(R.string.taskDetailsAddManualTimeMessage);
            message = new Formatter().format(message, timeSpent).toString();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TimeDoctorActivity.foremostActivity());
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(res.getString(R.string.genericOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The trailing true is the model's own flag. Task, date and duration are
                        // captured as effectively-final parameters.
                        TimeTrackingModel.instance().addManualTime(task, startDate, duration, true);
                    }
                })
                .setNegativeButton(res.getString(R.string.genericCancel), new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond the dialog's own dismissal.
                    public void onClick(DialogInterface dialog, int id) {}
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Does nothing unless the model restored an interrupted tracking. It passes true when
     * scheduling the notification, where a fresh start passes false.
     */
    private void resumeLastTask() {
        if (!TimeTrackingModel.instance().restoreLastInterruptedTracking()) {
            return;
        }
        mLog.info("Last interrupted tracking has just been restored.");

        startTrackingNotificationsTimer();
        NotificationManager.instance().scheduleNotificationForCurrentTracking(true);

        TestingManager.reportAnalyticEvent("Resumed Interrupted Tracking");
    }

    /**
     * With checkRequired set, the current tracking is extended before it is finished. The timer
     * and notification are then torn down, and listeners learn whether to close the tab.
     */
    public void stopCurrentTask(boolean checkRequired, boolean closeTab) {
        if (checkRequired) {
            TimeTrackingModel.instance().extendCurrentTracking();
        }
        TimeTrackingModel.instance().finishWorking();

        stopTrackingNotificationsTimer();
        NotificationManager.instance().unscheduleNotificationForCurrentTracking();

        TestingManager.reportAnalyticEvent("Stopped Tracking A Task");

        Intent intent = new Intent(TASK_STOPPED);
        intent.putExtra(TASK_STOPPED_CLOSE_TAB, closeTab);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    /**
     * Only asks listeners to show an extension request, and only when the work mode is mobile and
     * checkRequired is set. The actual extension goes through extendCurrentTaskUsingInterval.
     */
    public void extendCurrentTask(boolean checkRequired) {
        if (TimeTrackingModel.instance().getCurrentWorkMode() != ModelConstants.WORK_MODE_MOBILE)
            return;
        if (!checkRequired)
            return;

        Intent intent = new Intent(TASK_EXTENSION_REQUESTED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    /**
     * A positive value extends by that amount. Zero or a negative value uses the model's own
     * interval. Either way the notification is rescheduled and TASK_EXTENDED is broadcast.
     */
    public void extendCurrentTaskUsingInterval(long value) {
        if (value > 0) {
            TimeTrackingModel.instance().extendCurrentTracking(value);
        } else {
            TimeTrackingModel.instance().extendCurrentTracking();
        }
        NotificationManager.instance().scheduleNotificationForCurrentTracking(false);

        Intent intent = new Intent(TASK_EXTENDED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    public void extendCurrentTaskUsingCurrentInterval() {
        // Zero takes the no-argument extension branch above.
        this.extendCurrentTaskUsingInterval(0);
    }

    /**
     * For a running task, stopImmediately is passed as stopCurrentTask's checkRequired, so true
     * extends the tracking before finishing. The tab is always asked to close.
     */
    public void toggleTask(TimeDoctorTask task, boolean stopImmediately, boolean checkRequired) {
        if (task == null)
            return;

        if (task.getIsRunning()) {
            stopCurrentTask(stopImmediately, true);
        } else {
            startTask(task, checkRequired);
        }
    }

    public void completeTask(TimeDoctorTask task) {
        if (task == null)
            return;

        // Passes the inverse of the current flag, so calling this on a completed task marks it
        // incomplete again.
        TaskModel.instance().completeTask(task, !task.getIsComplete());
        TestingManager.reportAnalyticEvent("Completed A Task");
    }

    public void deleteTask(TimeDoctorTask task) {
        if (task == null)
            return;

        // A running task is stopped first, without extension and closing its tab, so tracking
        // never points at a deleted task.
        if (task.getIsRunning()) {
            instance().stopCurrentTask(false, true);
        }

        TaskModel.instance().deleteTask(task);
        TestingManager.reportAnalyticEvent("Deleted A Task");
    }

    public boolean taskDetailsIfAllowed(TimeDoctorTask task) {
        return taskDetailsIfAllowed(task, getTaskSelection());
    }

    /**
     * Returns the result of executeTaskActivityIntent, which is always true.
     */
    public boolean taskDetailsIfAllowed(TimeDoctorTask task, TaskSelection selection) {
        return executeTaskActivityIntent(TASK_DETAILS_REQUESTED, task, selection);
    }

    public boolean addOrEditTaskIfAllowed(TimeDoctorTask task) {
        return addOrEditTaskIfAllowed(task, getTaskSelection());
    }

    public boolean addOrEditTaskIfAllowed(TimeDoctorTask task, TaskSelection selection) {
        // A null task, used for adding, leaves the previously edited id unchanged.
        if (task != null)
            setCurrentEditedTaskID(task.getId());
        return executeTaskActivityIntent(TASK_EDITING_REQUESTED, task, selection);
    }

    /**
     * Receivers must cope with missing extras, since the task and selection are added only when
     * non-null.
     */
    private boolean executeTaskActivityIntent(String action, TimeDoctorTask task, TaskSelection selection) {
        Intent intent = new Intent(action);
        if (task != null) {
            intent.putExtra(TARGET_TASK_ID, task.getId());
        }
        if (selection != null) {
            intent.putExtra(TARGET_SELECTION, selection.saveToJson());
        }
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);

        return true;
    }

    /**
     * The project name is returned only when other tasks share this task's name and the project id
     * is not PROJECT_ID_NULL.
     */
    public String getProjectNameForFooterDisplay() {
        // getCurrentTask already returns null outside mobile work mode, so no footer name is shown
        // then.
        TimeDoctorTask task = getCurrentTask();
        if (task == null) {
            return null;
        }
        if (!TaskModel.instance().hasMultipleTasksWithName(task.getName())) {
            return null;
        }
        if (task.getProjectId() == ModelConstants.PROJECT_ID_NULL) {
            return null;
        }
        return ProjectModel.instance().getProjectNameByDbId(task.getProjectId());
    }

    /**
     * Prefers the task being tracked now and otherwise falls back to the last tracked task id.
     * Either way an inactive task yields null.
     */
    public TimeDoctorTask getLastTrackedTask() {
        TimeDoctorTask task = getCurrentTask();

        if (task == null) {
            task = TaskModel.instance().findTaskWithDbId(TimeTrackingModel.instance().getLaskTrackedTaskId());
        }
        if (task != null && !task.getIsActive()) {
            task = null;
        }
        return task;
    }

    /**
     * Idempotent while a timer exists. It only starts when the work mode is mobile at the moment of
     * the call, so callers must change tracking state first.
     */
    protected void startTrackingNotificationsTimer() {
        if (mTrackingNotificationsTimer != null) {
            return;
        }
        if (TimeTrackingModel.instance().getCurrentWorkMode() != ModelConstants.WORK_MODE_MOBILE) {
            return;
        }

        mTrackingNotificationsTimer = new Timer();
        // Fixed-rate ticks start immediately and repeat every 1000 ms on the Timer's own thread.
        // The tick only posts to the handler and leaves UI work to it.
        mTrackingNotificationsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mListenersUpdateHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is cleared and the next start builds a
     * new one.
     */
    protected void stopTrackingNotificationsTimer() {
        if (mTrackingNotificationsTimer == null) {
            return;
        }
        mTrackingNotificationsTimer.cancel();
        mTrackingNotificationsTimer = null;
    }

    protected void notifyListenersAboutCurrentSelectionChange() {
        Intent intent = new Intent(SELECTION_CHANGED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutCurrentTaskFilterChange() {
        Intent intent = new Intent(TASK_FILTER_CHANGED);
        intent.putExtra(TASK_FILTER, mCurrentTaskFilter);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutCurrentTaskSortingOrderChange() {
        Intent intent = new Intent(TASK_ORDER_CHANGED);
        // The order is read back from UserModel, so the extra matches what was actually stored.
        intent.putExtra(TASK_ORDER, UserModel.instance().getActualTaskSortingOrder());
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    /**
     * Cancels any earlier alarm first, so at most one midnight alarm is pending from this manager.
     * The delay comes from DateTimeHelper's interval until midnight in company time.
     */
    private void startMidnightControl() {
        stopMidnightControl();
        Intent intent = new Intent(MIDNIGHT_CONTROL, null, TimeDoctorApplication.context(), MidnightControlReceiver.class);
        midnightControlPendingIntent = PendingIntent.getBroadcast(TimeDoctorApplication.context(), 0, intent, 0);
        AlarmManager alarm = (AlarmManager) TimeDoctorApplication.context().getSystemService(Context.ALARM_SERVICE);
        // On Marshmallow and later, setExactAndAllowWhileIdle also fires during Doze. KitKat and
        // later need setExact for exact timing. Before KitKat, set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DateTimeHelper.getIntervalUntilMidnightCompanyTime(), midnightControlPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DateTimeHelper.getIntervalUntilMidnightCompanyTime(), midnightControlPendingIntent);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DateTimeHelper.getIntervalUntilMidnightCompanyTime(), midnightControlPendingIntent);
        }
    }

    /**
     * Cancels only when an alarm was armed by this manager, then forgets its PendingIntent.
     */
    private void stopMidnightControl() {
        AlarmManager alarm = (AlarmManager) TimeDoctorApplication.context().getSystemService(Context.ALARM_SERVICE);
        if (midnightControlPendingIntent != null) {
            alarm.cancel(midnightControlPendingIntent);
            midnightControlPendingIntent = null;
        }
    }

    private void startUploadControl() {
        Intent intent = new Intent(UPLOAD_CONTROL, null, TimeDoctorApplication.context(), UploadControlReceiver.class);
        uploadControlPendingIntent = PendingIntent.getBroadcast(TimeDoctorApplication.context(), 0, intent, 0);
        AlarmManager alarm = (AlarmManager)TimeDoctorApplication.context().getSystemService(Context.ALARM_SERVICE);
        // One-shot inexact alarm one sync interval ahead. set() replaces an earlier alarm for an
        // equal PendingIntent, and the receiver re-arms it after each run.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ModelConstants.TRACKING_INTERVAL_SYNC, uploadControlPendingIntent);
    }

    /**
     * After this, an upload receiver run that is already in progress can still re-arm the alarm,
     * since that depends only on the login check.
     */
    private void stopUploadControl() {
        AlarmManager alarm = (AlarmManager) TimeDoctorApplication.context().getSystemService(Context.ALARM_SERVICE);
        if (uploadControlPendingIntent != null) {
            alarm.cancel(uploadControlPendingIntent);
            uploadControlPendingIntent = null;
        }
    }

    /**
     * A static nested receiver that the alarm's explicit intent targets. The action is compared
     * case-insensitively.
     */
    public static class MidnightControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equalsIgnoreCase(MIDNIGHT_CONTROL)) {
                return;
            }
            // A logged-out user ends the chain, since no new alarm is armed until USER_LOGGED_IN
            // arms one again.
            if (!UserModel.instance().isLoggedIn()) {
                return;
            }

            TimeTrackingModel.instance().handleTheBeginningOfTheNewDay();

            // Re-arms for the following midnight after the day change is handled.
            instance().startMidnightControl();
        }
    }

    /**
     * Same re-arming chain as the midnight receiver, repeated every TRACKING_INTERVAL_SYNC while
     * the user stays logged in.
     */
    public static class UploadControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equalsIgnoreCase(UPLOAD_CONTROL)) {
                return;
            }
            if (!UserModel.instance().isLoggedIn()) {
                return;
            }

            // Syncs only while the work mode is mobile and the data is outdated. The alarm is
            // re-armed either way.
            if (TimeTrackingModel.instance().dataIsOutdated() && TimeTrackingModel.instance().getCurrentWorkMode() == ModelConstants.WORK_MODE_MOBILE) {
                TimeTrackingModel.instance().syncWithServer();
            } 

            // Re-arms after every logged-in run, whether or not a sync happened.
            instance().startUploadControl();
        }
    }

    /**
     * Both pending intents are null until their alarm is armed, and null again after it is
     * cancelled.
     */
    private PendingIntent midnightControlPendingIntent = null;

    private PendingIntent uploadControlPendingIntent = null;

    /**
     * Registered in the constructor for the seven actions listed there, so the switch only ever
     * sees those strings.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case FolderModel.FOLDERS_UPDATED:
                    validateTaskSelection();
                    break;
                case ProjectModel.PROJECTS_UPDATED:
                    validateTaskSelection();
                    break;
                case TaskModel.TASKS_UPDATED:
                    // Only permanent task updates re-check the selection. Other task updates leave
                    // it alone.
                    if (intent.getBooleanExtra(TaskModel.TASKS_UPDATED_PERMANENT, false)) {
                        validateTaskSelection();
                    }
                    break;
                // The update timer runs only in the foreground. On return it restarts only if the
                // work mode is still mobile.
                case TimeDoctorActivity.APPLICATION_WENT_BACKGROUND:
                    mLog.info("Stopping the tracking notifications timer on FG->BG");
                    stopTrackingNotificationsTimer();
                    break;
                case TimeDoctorActivity.APPLICATION_WENT_FOREGROUND:
                    mLog.info("Restarting the tracking notifications timer on BG->FG");
                    startTrackingNotificationsTimer();
                    break;
                // Both alarms are armed on every login. Interrupted tracking is resumed only when
                // the extra says this is not a first login. A missing extra defaults to true and
                // so counts as first. The selection is validated last, against the logged-in user.
                case UserModel.USER_LOGGED_IN:
                    startMidnightControl();
                    startUploadControl();
                    if (!intent.getBooleanExtra(UserModel.USER_LOGGED_IN_FIRST_TIME, true)) {
                        resumeLastTask();
                    }
                    validateTaskSelection();
                    break;
                // Alarms are cancelled before tracking stops, and the tracking is finished without
                // extension and without closing a tab.
                case UserModel.USER_WILL_LOGOUT:
                    stopMidnightControl();
                    stopUploadControl();
                    stopCurrentTask(false, false);
                    break;
            }
        }
    };
}
