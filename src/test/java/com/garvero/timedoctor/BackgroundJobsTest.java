/*
 * Exercises the app's background work under Robolectric: tracking notifications and reminders, the
 * upload and midnight alarms, the home-screen widget, the floating overlay and location upload.
 * setUp starts the server, clears the singletons, signs a new user up through
 * AccountJobsTest.signUp and adds the task "Inventory", then waits until its id is positive.
 * Alarms are not left to fire on their own: fireAlarmsFor sends the pending intents of the
 * scheduled alarms aimed at one receiver and then settles the app. Tests move the app between
 * foreground and background, because an overdue task is shown as a notification or floating view
 * in the background and as a dialog in the foreground.
 */
package com.garvero.timedoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvero.timedoctor.service.managers.NotificationManager;
import com.garvero.timedoctor.service.managers.PreferencesManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.widget.TimeDoctorWidgetConstants;
import com.garvero.timedoctor.widget.TimeDoctorWidgetProvider;
import com.garvero.timedoctor.widget.floaties.FloatieView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private StartApp app;
    /**
     * Made in setUp and shared by the steps of each test, which start, stop and complete this one
     * task.
     */
    private TimeDoctorTask task;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        app = new StartApp();
        // A unique e-mail keeps this account apart from the accounts made by other tests.
        AccountJobsTest.signUp(app, "Quin", AccountJobsTest.unique("quin"), "secret", null);
        task = TaskModel.instance().addNewTask("Inventory", -1, -10);
        // Waits until the task's id is positive; ModelJobsTest shows that a task added offline
        // gets an id of -101 or lower.
        TestSupport.waitFor(() -> task.getDbId() > 0);
    }

    private Notification notification() {
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the app's notification under tag "TDNotification" and id 0; the tracking, reminder
        // and stopped states below all come from this one slot, each replacing the one before.
        return shadowOf(manager).getNotification("TDNotification", 0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the scheduled alarms whose intent goes to the receiver. */
    private void fireAlarmsFor(Class<?> receiver) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms without an explicit component are skipped, and matching is by the receiver's
            // fully qualified class name.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName()))
                alarm.operation.send();
        }
        // Settles once, after every matching alarm has been sent, so their work and any screens
        // they open are done before the caller checks.
        app.settle();
    }

    @Test
    public void notificationsWhileTrackingAndAfterTheIntervalRunsOut() throws Exception {
        TaskManager.instance().startTask(task, false);
        app.settle();
        // Starting a task posts the ongoing "Tracking time" notification.
        assertEquals("Tracking time", notification().extras.getString(Notification.EXTRA_TITLE));

        app.background();
        // A negative extension moves the reminder time back; here it makes the reminder due when
        // the NotificationReceiver alarm runs with the app in the background.
        TimeTrackingModel.instance().extendCurrentTracking(-1000);
        fireAlarmsFor(NotificationManager.NotificationReceiver.class);
        Notification reminder = notification();
        assertEquals("Are you still working?", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The first action, Yes, keeps tracking and sets a new reminder time in the future.
        assertEquals("Yes", reminder.actions[0].title.toString());
        reminder.actions[0].actionIntent.send();
        app.settle();
        assertTrue(TimeTrackingModel.instance().getTimeUntilTheReminder() > 0);

        TimeTrackingModel.instance().extendCurrentTracking(-1000);
        fireAlarmsFor(NotificationManager.NotificationReceiver.class);
        // The second action stops tracking; these tests read status -1 after a stop and 0 while
        // tracking.
        notification().actions[1].actionIntent.send();
        app.settle();
        assertEquals(-1, TimeTrackingModel.instance().getTrackingStatus());

        // In front, an overdue task asks in a dialog. "Not working", the fourth item, stops it;
        // a later, three-item dialog's OK with no choice extends by its first item.
        app.foreground();
        TaskManager.instance().startTask(task, false);
        // Twenty minutes overdue here, against one second for the later dialog; the comment above
        // ties these to a four-item and a three-item dialog.
        TimeTrackingModel.instance().extendCurrentTracking(-20 * 60 * 1000L);
        fireAlarmsFor(NotificationManager.NotificationReceiver.class);
        // Position 3 is the fourth item, and the OK click after it applies that choice.
        AccountJobsTest.latestDialog().getListView().performItemClick(null, 3, 3);
        AccountJobsTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(-1, TimeTrackingModel.instance().getTrackingStatus());
        TaskManager.instance().startTask(task, false);
        TimeTrackingModel.instance().extendCurrentTracking(-1000);
        fireAlarmsFor(NotificationManager.NotificationReceiver.class);
        AccountJobsTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // Status 0: tracking continues after the extension.
        assertEquals(0, TimeTrackingModel.instance().getTrackingStatus());
        app.background();

        TaskManager.instance().startTask(task, false);
        // At five hours overdue in the background, the alarm alone stops tracking and replaces the
        // notification with "Tracking stopped", with no action sent.
        TimeTrackingModel.instance().extendCurrentTracking(-5 * 3600 * 1000L);
        fireAlarmsFor(NotificationManager.NotificationReceiver.class);
        assertEquals(-1, TimeTrackingModel.instance().getTrackingStatus());
        assertEquals("Tracking stopped", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void midnightAndUploadAlarmsFireTheirReceivers() throws Exception {
        TaskManager.instance().startTask(task, false);
        app.settle();
        // Waits for the sync started with the task, then lets more than a second of tracked time
        // pass before the upload alarm is sent.
        TestSupport.waitFor(() -> !TimeTrackingModel.instance().isSyncing());
        Thread.sleep(1100);
        fireAlarmsFor(TaskManager.UploadControlReceiver.class);
        TestSupport.waitFor(() -> !TimeTrackingModel.instance().isSyncing());
        // The server's task times now list this task's id, so the upload alarm sent the tracked
        // time.
        assertTrue(TestSupport.callServerInAppSession("get_all_tasks_time", "").contains("task_id[0]=\"" + task.getDbId() + "\""));

        fireAlarmsFor(TaskManager.MidnightControlReceiver.class);
        // After the midnight receiver runs, an alarm aimed at that same receiver is still
        // scheduled.
        assertTrue(alarms().getScheduledAlarms().stream().anyMatch(alarm ->
                TaskManager.MidnightControlReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
    }

    @Test
    public void widgetDrawsItsLayoutsAndItsTapsAct() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // Two widgets of the same provider: a two-cell one, and a four-cell one that is the only
        // one given a minimum width of 300.
        int small = shadowOf(widgets).createWidget(TimeDoctorWidgetProvider.class, R.layout.widget_layout_2_cells);
        Bundle wide = new Bundle();
        wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        int large = shadowOf(widgets).createWidget(TimeDoctorWidgetProvider.class, R.layout.widget_layout_4_cells);
        widgets.updateAppWidgetOptions(large, wide);
        // Before any task was tracked, complete has nothing to act on.
        sendWidgetAction(TimeDoctorWidgetConstants.INTENT_COMPLETE_TASK);
        assertFalse(task.getIsComplete());

        TaskManager.instance().startTask(task, false);
        app.settle();
        // The first toggle stops tracking (status -1) and the second starts it again (status 0).
        sendWidgetAction(TimeDoctorWidgetConstants.INTENT_TOGGLE_TASK);
        assertEquals(-1, TimeTrackingModel.instance().getTrackingStatus());
        sendWidgetAction(TimeDoctorWidgetConstants.INTENT_TOGGLE_TASK);
        assertEquals(0, TimeTrackingModel.instance().getTrackingStatus());

        View smallView = shadowOf(widgets).getViewFor(small);
        View largeView = shadowOf(widgets).getViewFor(large);
        assertEquals("Inventory", ((TextView) smallView.findViewById(R.id.widgetTaskName)).getText().toString());
        // Only the large widget shows its time with the "Today:" prefix.
        assertTrue(((TextView) largeView.findViewById(R.id.widgetTimeWorked)).getText().toString().startsWith("Today:"));
        assertFalse(((TextView) smallView.findViewById(R.id.widgetTimeWorked)).getText().toString().startsWith("Today:"));

        // The update service's alarm redraws what changed without a broadcast.
        task.setName("Stocktake");
        // The rename is written straight through the DAO session.
        com.garvero.timedoctor.service.model.BaseModel.getDaoSession().update(task);
        // Sending the update service's alarm brings the new name onto the small widget.
        fireAlarmsFor(com.garvero.timedoctor.widget.TimeDoctorWidgetUpdateService.class);
        assertEquals("Stocktake", ((TextView) shadowOf(widgets).getViewFor(small).findViewById(R.id.widgetTaskName)).getText().toString());

        // Stop and restart change the status as toggle does, and complete now finds the tracked
        // task and marks it complete.
        sendWidgetAction(TimeDoctorWidgetConstants.INTENT_STOP_TASK);
        assertEquals(-1, TimeTrackingModel.instance().getTrackingStatus());
        sendWidgetAction(TimeDoctorWidgetConstants.INTENT_RESTART_TASK);
        assertEquals(0, TimeTrackingModel.instance().getTrackingStatus());
        sendWidgetAction(TimeDoctorWidgetConstants.INTENT_COMPLETE_TASK);
        assertTrue(task.getIsComplete());
        // The activate action brings MainActivity to the front.
        sendWidgetAction(TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP);
        assertTrue(app.settle() instanceof com.garvero.timedoctor.app.frontend.MainActivity);
    }

    private void sendWidgetAction(String action) throws Exception {
        // Sends an explicit intent to the provider with the widget action as its action string,
        // then settles so the caller can check the result.
        context.sendBroadcast(new Intent(context, TimeDoctorWidgetProvider.class).setAction(action));
        app.settle();
    }

    @Test
    public void floatingOverlayForAnOverdueTaskInTheBackground() throws Exception {
        // The overlay permission and the floatie preference are both set before the task becomes
        // overdue.
        ShadowSettings.setCanDrawOverlays(true);
        PreferencesManager.setFloatiesOn(true);
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        TaskManager.instance().startTask(task, false);
        TimeTrackingModel.instance().extendCurrentTracking(-1000);
        // Going to the background with an overdue task adds a FloatieView to the window manager.
        app.background();
        FloatieView floatie = (FloatieView) ((ShadowWindowManagerImpl) shadowOf(windows)).getViews().stream()
                .filter(v -> v instanceof FloatieView).findFirst().orElse(null);
        assertNotNull(floatie);

        // Continue moves the reminder into the future and removes the floatie from the window
        // manager.
        floatie.findViewById(R.id.floatieContinueTaskButton).performClick();
        app.settle();
        assertTrue(TimeTrackingModel.instance().getTimeUntilTheReminder() > 0);
        assertFalse(((ShadowWindowManagerImpl) shadowOf(windows)).getViews().contains(floatie));

        TimeTrackingModel.instance().extendCurrentTracking(-1000);
        // The receiver is called directly, with an empty intent, instead of through an alarm; the
        // floatie comes back while the app is still in the background.
        NotificationManager.NotificationReceiver alarm = new NotificationManager.NotificationReceiver();
        alarm.onReceive(context, new Intent());
        app.settle();
        assertTrue(((ShadowWindowManagerImpl) shadowOf(windows)).getViews().stream().anyMatch(v -> v instanceof FloatieView));
        // Coming to the foreground removes every floatie.
        app.foreground();
        assertFalse(((ShadowWindowManagerImpl) shadowOf(windows)).getViews().stream().anyMatch(v -> v instanceof FloatieView));
    }

    @Test
    public void locationFixesAreRecordedAndUploadedWithTheTime() throws Exception {
        // Both location permissions are granted before tracking starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TaskManager.instance().startTask(task, false);
        app.settle();
        Location fix = new Location("gps");
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setTime(System.currentTimeMillis());
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The fix is fed in through the location manager's shadow, and the settle lets the app
        // record it.
        shadowOf(locations).simulateLocation(fix);
        app.settle();

        // Syncing tracked time also uploads the location, so the wait covers both models' syncs.
        com.garvero.timedoctor.service.managers.ModelManager.instance().syncTrackedTime();
        TestSupport.waitFor(() -> !TimeTrackingModel.instance().isSyncing()
                && !com.garvero.timedoctor.service.model.LocationModel.instance().isSyncing());
        String details = TestSupport.callServerInAppSession("get_team_details", "user_id=" + UserModel.instance().getActualUserId());
        // The server's team details for this user include latitude 45.5; the reply itself is the
        // message if this fails.
        assertTrue(details, details.contains("user_location_latitude[0]=\"45.5\""));
    }
}
