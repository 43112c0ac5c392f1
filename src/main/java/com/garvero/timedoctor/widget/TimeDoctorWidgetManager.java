/*
 * Keeps home-screen widgets in step with app state and turns widget taps into task actions. One
 * lazily created instance registers a local broadcast receiver for login, logout, task and
 * tracking changes, and each of those events redraws every placed widget. The constructor also
 * schedules a one-minute repeating alarm that starts TimeDoctorWidgetUpdateService, but only when
 * at least one widget is placed. updateAllWidgets reads each widget's minimum size from its
 * options and passes it to the layout helper, while the onXFromWidget methods act through
 * TaskManager on the last tracked or the current task.
 */
package com.garvero.timedoctor.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.frontend.LoginActivity;
import com.garvero.timedoctor.app.frontend.MainActivity;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.managers.NotificationManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

import java.util.Calendar;

import org.slf4j.Logger;

public class TimeDoctorWidgetManager
{
    /**
     * Created on the first call to instance(); creating it registers the receiver and may schedule
     * the alarm, so later calls reuse it and do neither again.
     */
    private static TimeDoctorWidgetManager mInstance = null;
    /**
     * Cached so that the alarm set in startWidgetUpdateService and the one cancelled in
     * stopWidgetUpdateService refer to the same PendingIntent object.
     */
    private PendingIntent widgetUpdateService = null;
    private Logger logger = LoggingManager.getLogger(getClass());
    
    private TimeDoctorWidgetManager()
    {
        super();

        // An action reaches onReceive only if it is added here; an action with no matching case
        // there falls to the default branch and does nothing.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserModel.USER_LOGGED_IN);
        filter.addAction(UserModel.USER_LOGGED_OUT);
        filter.addAction(TaskModel.TASKS_UPDATED);
        filter.addAction(TimeTrackingModel.TASK_EXTENDED);
        filter.addAction(TimeTrackingModel.TASK_CHANGED);
        filter.addAction(TimeTrackingModel.TIME_CHANGED_TOTAL);
        filter.addAction(NotificationManager.TRACKING_STATUS_CHANGED);

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, filter);

        // With the check on, no alarm is set while no widget is placed;
        // TimeDoctorWidgetProvider.onEnabled schedules it once the first widget appears.
        startWidgetUpdateService(TimeDoctorApplication.context(), true);
    }

    public static TimeDoctorWidgetManager instance()
    {
        if(mInstance == null) {
            mInstance = new TimeDoctorWidgetManager();
        }

        return mInstance;
    }

    /**
     * Only forces construction, so the receiver is registered and the alarm considered before any
     * widget event arrives.
     */
    public static void init()
    {
        instance();
    }

    private PendingIntent getWidgetUpdateService(Context context)
    {
        // FLAG_CANCEL_CURRENT takes effect only on this first build with request code 0; every
        // later call returns the cached object, whatever context it is given.
        if(widgetUpdateService == null) {
            Intent intent = new Intent(context, TimeDoctorWidgetUpdateService.class);
            widgetUpdateService = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return widgetUpdateService;
    }

    public void startWidgetUpdateService(Context context, boolean checkActiveWidgets)
    {
        // When the check is on and no widget is placed, nothing is scheduled; the check always
        // uses the application context, not the one passed in.
        if(checkActiveWidgets)
            if(!hasActiveWidgets(TimeDoctorApplication.context()))
                return;

        // The first trigger is the top of the current hour, normally already past, so the alarm
        // fires at once and then every minute; called at 14:37:20 it starts at 14:00:00.000.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device; setRepeating first cancels any alarm already set
        // with the same PendingIntent, so repeated calls do not stack alarms.
        am.setRepeating(AlarmManager.RTC, time.getTime().getTime(), 60000L, getWidgetUpdateService(context));
    }

    public void stopWidgetUpdateService(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getWidgetUpdateService(context));
    }

    /**
     * True when at least one widget of TimeDoctorWidgetProvider is placed; an empty id array means
     * none.
     */
    public boolean hasActiveWidgets(Context context)
    {
        ComponentName myWidget = new ComponentName(context, TimeDoctorWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(myWidget);
        return widgetIds.length > 0;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every handled action has the same effect, a redraw of all widgets; only the log
            // message differs.
            switch(action) {
                case UserModel.USER_LOGGED_OUT:
                    updateAllWidgets(TimeDoctorApplication.context());
                    logger.info("Widget update initiated on user logged out.");
                    break;
                case UserModel.USER_LOGGED_IN:
                    updateAllWidgets(TimeDoctorApplication.context());
                    logger.info("Widget update initiated on user logged in.");
                    break;
                case TaskModel.TASKS_UPDATED:
                    updateAllWidgets(TimeDoctorApplication.context());
                    logger.info("Widget update initiated on modifying some tasks.");
                    break;
                case NotificationManager.TRACKING_STATUS_CHANGED:
                    updateAllWidgets(TimeDoctorApplication.context());
                    logger.info("Widget update initiated by tracking status change from the notification manager.");
                    break;
                case TimeTrackingModel.TASK_EXTENDED:
                    updateAllWidgets(TimeDoctorApplication.context());
                    logger.info("Widget update initiated on task interval extended.");
                    break;
                case TimeTrackingModel.TIME_CHANGED_TOTAL:
                    updateAllWidgets(TimeDoctorApplication.context());
                    logger.info("Widget update initiated on total time changed.");
                    break;
                case TimeTrackingModel.TASK_CHANGED:
                    updateAllWidgets(TimeDoctorApplication.context());
                    logger.info("Widget update initiated on task change.");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * With no placed widgets the id array is empty and the loop does nothing.
     */
    public void updateAllWidgets(Context context)
    {
        ComponentName widgetComponent = new ComponentName(context, TimeDoctorWidgetProvider.class);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

        for(int widgetId : widgetIds) {
            updateWidget(context, widgetId, widgetManager);
        }
    }

    public void updateWidget(Context context, int widgetId, AppWidgetManager widgetManager)
    {
        // The minimum width and height come from the widget options; a missing key reads as 0.
        Bundle options = widgetManager.getAppWidgetOptions(widgetId);

        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        TimeDoctorWidgetLayoutHelper.updateView(context, width, height, widgetId);
    }

    /**
     * Toggles the last tracked task and redraws at once so the widget shows the new state without
     * waiting for the minute alarm.
     */
    public void onTaskToggledFromWidget()
    {
        TimeDoctorTask taskToToggle = TaskManager.instance().getLastTrackedTask();
        TaskManager.instance().toggleTask(taskToToggle, false, false);
        updateAllWidgets(TimeDoctorApplication.context());
    }

    /**
     * Integrated tasks are opened by URL instead of completed here. Other tasks are stopped first
     * if running, then completed. Before any task was tracked there is none to complete.
     */
    public void onTaskCompletedFromWidget()
    {
        TimeDoctorTask taskToComplete = TaskManager.instance().getLastTrackedTask();
        if (taskToComplete == null)
            return;

        if(taskToComplete.getIsIntegrated()) {
            ActivityManager.instance().openUrl(taskToComplete.getUrl());
        }
        else {
            if(taskToComplete.getIsRunning())
                TaskManager.instance().stopCurrentTask(false, true);

            TaskManager.instance().completeTask(taskToComplete);
            // Only this non-integrated path redraws; opening a URL changes no task state here.
            updateAllWidgets(TimeDoctorApplication.context());
        }
    }

    public void onAppActivityInitiatedFromWidget()
    {
        Intent openApp;
        // With no active user the login screen opens, otherwise the main screen.
        if(UserModel.instance().getCurrentActiveUser() == null)
            openApp = new Intent(TimeDoctorApplication.context(), LoginActivity.class);
        else
            openApp = new Intent(TimeDoctorApplication.context(), MainActivity.class);

        // Needed because the activity is started from the application context rather than from an
        // activity.
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TimeDoctorApplication.context().startActivity(openApp);
    }

    public void onTaskContinuedFromWidget()
    {
        // Unlike toggle and complete, this and the stop and restart handlers below do not redraw
        // the widgets here.
        TaskManager.instance().extendCurrentTaskUsingCurrentInterval();
    }

    public void onTaskStoppedFromWidget()
    {
        TaskManager.instance().stopCurrentTask(false, true);
    }

    public void onTaskRestartedFromWidget()
    {
        TimeDoctorTask lastTask = TaskManager.instance().getLastTrackedTask();
        // No task has been tracked yet when this is null, so nothing starts.
        if(lastTask != null) {
            TaskManager.instance().startTask(lastTask, false);
        }
    }
}
