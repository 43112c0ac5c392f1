/*
 * Turns the time-tracking status into alerts for the user: a modal dialog over the foremost
 * activity while the app is in the foreground, and one tagged system notification while it is in
 * the background. A lazily created singleton listens to local broadcasts for foreground and
 * background switches, task changes and time changes, and cancels, redraws or rebuilds those
 * alerts in response. The next tracking event is set as an exact AlarmManager alarm whose
 * broadcast reaches NotificationReceiver, which shows the matching alert and, for overdue and
 * reminder states, sets the following alarm. Dialog choices and notification actions call
 * TaskManager to extend or stop the task. These paths share the current dialog, the status it was
 * built for and the pending alarm intent.
 */
package com.garvero.timedoctor.service.managers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.TimeDoctorLaunchActivity;
import com.garvero.timedoctor.app.frontend.MainActivity;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.utils.DateTimeHelper;

import java.util.Calendar;

public class NotificationManager {

    /**
     * Local broadcast action sent after an alarm changes what the user is shown; see
     * broadcastTrackingStatusChange.
     */
    public static final String TRACKING_STATUS_CHANGED = "com.garvero.timedoctor.service.managers.TRACKING_STATUS_CHANGED";
    public static final String TRACKING_EXTENSION_REQUESTED = "com.garvero.timedoctor.service.managers.TRACKING_EXTENSION_REQUESTED";

    /**
     * Application resources, read once in the constructor and used for every string lookup here.
     */
    private Resources mR;

    /**
     * Dialog currently shown, or null; only createPopupNotificationForCurrentTracking sets it and
     * only cancelCurrentAlert clears it.
     */
    private AlertDialog mAlert = null;
    /**
     * Set by the alarm after it stops a long overdue task, so getTrackingStatus keeps reporting 3
     * while the model reports -1. Cleared on the foreground change or on TASK_CHANGED with
     * mobile work mode.
     */
    private boolean mAlertIsPendingForLongOverdue = false;
    /**
     * When true, the next foreground switch skips its popup; that same switch resets it to false.
     */
    private boolean mAlertIsSuppressed = false;
    /**
     * Index of the chosen dialog option, kept across dialogs so a rebuilt dialog preselects the
     * last choice: 0 and 1 extend by 10 and 30 minutes, and 2 and 3 stop the task with different
     * first arguments.
     */
    private int mAlertOverdueSelection = 0;
    /**
     * Tracking status the current dialog was built for; comparing it with getTrackingStatus shows
     * whether the dialog is stale.
     */
    private int mAlertMode = 0;

    /**
     * The low channel carries the ongoing and long-overdue notifications, and the high channel
     * carries the overdue one with its action buttons.
     */
    private static final String NOTIFICATION_CHANNEL_LOW_ID = "com.garvero.timedoctor.service.managers.NotificationManager.notification_channel.low";
    private static final String NOTIFICATION_CHANNEL_HIGH_ID = "com.garvero.timedoctor.service.managers.NotificationManager.notification_channel.high";

    /**
     * Intent of the alarm this manager last scheduled, kept so
     * unscheduleNotificationForCurrentTracking can cancel it; null when none is recorded.
     */
    private PendingIntent mNotificationPendingIntent = null;

    /**
     * Fixed request code, so every content intent resolves to the same PendingIntent.
     */
    private static final int MAIN_INTENT_RQ = 100200300;

    private static NotificationManager mInstance = null;

    private NotificationManager() {

        {
            //register for the broadcasts
            IntentFilter broadcastsFilter = new IntentFilter();
            broadcastsFilter.addAction(TimeDoctorActivity.APPLICATION_WENT_FOREGROUND);
            broadcastsFilter.addAction(TimeDoctorActivity.APPLICATION_WENT_BACKGROUND);
            broadcastsFilter.addAction(TimeTrackingModel.TASK_CHANGED);
            broadcastsFilter.addAction(TimeTrackingModel.TIME_CHANGED);
            broadcastsFilter.addAction(MainActivity.MAIN_ACTIVITY_CREATED);
            // Local registration: only broadcasts sent through LocalBroadcastManager inside this
            // process reach the receiver, and the registration lasts as long as the singleton.
            LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, broadcastsFilter);
        }

        mR = TimeDoctorApplication.instance().getApplicationContext().getResources();

        // Channels exist only from Android O on; creating a channel whose ID already exists keeps
        // the user's importance setting, so repeating this is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String appName = mR.getString(R.string.appName);

            NotificationChannel channelLow = new NotificationChannel(NOTIFICATION_CHANNEL_LOW_ID,
                    appName, android.app.NotificationManager.IMPORTANCE_LOW);

            NotificationChannel channelHigh = new NotificationChannel(NOTIFICATION_CHANNEL_HIGH_ID,
                    appName, android.app.NotificationManager.IMPORTANCE_HIGH);

            getNotificationManager().createNotificationChannel(channelLow);
            getNotificationManager().createNotificationChannel(channelHigh);
        }

    }

    /**
     * Creates the singleton on first use, which is also when the receiver is registered and the
     * channels are created.
     */
    public static NotificationManager instance() {
        if (mInstance == null)
            mInstance = new NotificationManager();

        return mInstance;
    }

    /**
     * Called at startup so the receiver is registered before any of the watched broadcasts are
     * sent.
     */
    public static void init() {
        instance();
    }

    /**
     * Any model status other than NONE is returned unchanged; NONE becomes LONG_OVERDUE while the
     * pending flag is set.
     */
    public int getTrackingStatus() {

        int trackingStatus = TimeTrackingModel.instance().getTrackingStatus();

        if (trackingStatus != ModelConstants.TRACKING_STATUS_NONE) {
            return trackingStatus;
        }

        //a pending long overdue alert is reported as status 3
        return mAlertIsPendingForLongOverdue ? ModelConstants.TRACKING_STATUS_LONG_OVERDUE : ModelConstants.TRACKING_STATUS_NONE;
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    private Context getContext() {
        return TimeDoctorApplication.instance().getApplicationContext();
    }

    private android.app.NotificationManager getNotificationManager() {
        return (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reacts to app lifecycle and model broadcasts; each case works on the shared dialog and
     * notification state.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            switch (action) {

                case TimeDoctorActivity.APPLICATION_WENT_BACKGROUND:

                    // The dialog belongs to the activity being left, so it is cancelled;
                    // cancelCurrentAlert also records the status, and the forced popup on return
                    // builds a new one.
                    cancelCurrentAlert();
                    break;

                case TimeDoctorActivity.APPLICATION_WENT_FOREGROUND:

                    LoggingManager.getLogger(getClass()).info("Handling the BG->FG change.");

                    if (mAlert == null && !mAlertIsSuppressed) {
                        // Forced, so a dialog is built for the current status even when mAlertMode
                        // already matches it.
                        createPopupNotificationForCurrentTracking(true);
                    }

                    //re-draw the system notification for the ongoing tracking
                    cancelCurrentSystemNotification();
                    createSystemNotificationForOngoingTracking();

                    // Cleared only after the popup is built, so a long-overdue state set by an
                    // alarm in the background still produces one dialog before the flag is
                    // dropped.
                    mAlertIsPendingForLongOverdue = false;
                    mAlertIsSuppressed = false;
                    break;

                case TimeTrackingModel.TASK_CHANGED:

                    //mobile work mode clears a pending long overdue alert
                    if (intent.getIntExtra(TimeTrackingModel.TASK_MODE, 0) == ModelConstants.WORK_MODE_MOBILE) {
                        mAlertIsPendingForLongOverdue = false;
                    }

                    break;

                case TimeTrackingModel.TIME_CHANGED:

                    // Retitles the shown dialog, or rebuilds it if the status has moved on; with
                    // no dialog this does nothing.
                    updateOverduePopupNotification(mAlert);
                    break;

                case MainActivity.MAIN_ACTIVITY_CREATED:

                    // Forced so that a dialog is built against the newly created foremost
                    // activity.
                    createPopupNotificationForCurrentTracking(true);
                    break;
            }
        }
    };

    /**
     * Opens the launch activity when the notification body is tapped.
     */
    private PendingIntent getNotificationContentIntent() {
        Intent mainIntent = new Intent(getContext(), TimeDoctorLaunchActivity.class);
        return PendingIntent.getActivity(getContext(), MAIN_INTENT_RQ, mainIntent, 0);
    }

    /**
     * The Yes and No intents share request code 0 but differ in action, so they stay distinct
     * PendingIntents; FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
     */
    private PendingIntent getNotificationReminderContinueIntent() {
        Intent continueIntent = new Intent("com.garvero.timedoctor.action.CONTINUETASK");
        return PendingIntent.getBroadcast(getContext(), 0, continueIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getNotificationReminderStopIntent() {
        Intent stopIntent = new Intent("com.garvero.timedoctor.action.STOPTASK");
        return PendingIntent.getBroadcast(getContext(), 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Ongoing, so the user cannot swipe it away; it plays no sound.
     */
    private Notification createOngoingSystemNotification() {
        Notification.Builder builder = new Notification.Builder(getContext())
                .setAutoCancel(false)
                .setContentTitle(mR.getString(R.string.notificationContentOngoingTitle))
                .setContentText(mR.getString(R.string.notificationContentOngoingText))
                .setOngoing(true)
                .setContentIntent(getNotificationContentIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_LOW_ID);
        }

        setSystemNotificationIconAndSound(builder, false);

        return builder.build();
    }

    /**
     * Overdue notification with sound, whose text shows the user's default task duration as HH:mm;
     * its Yes and No buttons send the broadcast actions that ActionContinueReceiver and
     * ActionStopReceiver check for.
     */
    private Notification createOverdueSystemNotification() {
        Notification.Builder builder = new Notification.Builder(getContext())
                .setContentTitle(mR.getString(R.string.notificationContentTitle))
                .setContentText(String.format(mR.getString(R.string.notificationContentTextTemplate), DateTimeHelper.formatMsToString(UserModel.instance().getActualDefaultTaskDuration().intValue(), "HH:mm")))
                .setContentIntent(getNotificationContentIntent())
                .addAction(0, mR.getString(R.string.notificationActionYes), getNotificationReminderContinueIntent())
                .addAction(0, mR.getString(R.string.notificationActionNo), getNotificationReminderStopIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_HIGH_ID);
        }

        setSystemNotificationIconAndSound(builder, true);

        return builder.build();
    }

    /**
     * Plays a sound like the overdue notification but offers no actions and uses the
     * low-importance channel.
     */
    private Notification createLongOverdueSystemNotification() {
        Notification.Builder builder = new Notification.Builder(getContext())
                .setContentTitle(mR.getString(R.string.notificationContentLongOverdueTitle))
                .setContentText(mR.getString(R.string.notificationContentLongOverdueText))
                .setContentIntent(getNotificationContentIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_LOW_ID);
        }

        setSystemNotificationIconAndSound(builder, true);

        return builder.build();
    }

    @SuppressWarnings("deprecation")
    private void setSystemNotificationIconAndSound(Notification.Builder builder, boolean sound) {

        // Up to KitKat the launcher icon is used. Later versions use the white transparent icon
        // with an accent color.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            builder.setSmallIcon(R.drawable.common_icon_launcher);
        } else {
            builder
                    .setSmallIcon(R.drawable.common_icon_logo_white_transparent_background)
                    .setColor(TimeDoctorApplication.context().getResources().getColor(R.color.notificationColor));
        }

        // From Android O on, the channel decides the sound, so this setting takes effect only on
        // older versions.
        if (sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    /**
     * Maps the status to one notification; NONE and any unlisted status fall to the default and
     * cancel the current notification instead.
     */
    private void createSystemNotificationForCurrentTracking() {

        Notification notification;

        switch (getTrackingStatus()) {
            default:
            case ModelConstants.TRACKING_STATUS_NONE:
                notification = null;
                break;

            case ModelConstants.TRACKING_STATUS_RUNNING:
                notification = createOngoingSystemNotification();
                break;

            case ModelConstants.TRACKING_STATUS_OVERDUE:
            case ModelConstants.TRACKING_STATUS_REMINDER:
                notification = createOverdueSystemNotification();
                break;

            case ModelConstants.TRACKING_STATUS_LONG_OVERDUE:
                notification = createLongOverdueSystemNotification();
                break;
        }

        if (notification == null) {

            cancelCurrentSystemNotification();

        } else {

            // Auto-cancel: tapping the notification removes it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Fixed tag and ID, so each call replaces the previous notification and
            // cancelCurrentSystemNotification removes whichever one is shown.
            getNotificationManager().notify("TDNotification", 0, notification);
        }

    }

    /**
     * Acts only while RUNNING; in every other state it leaves any existing notification as it is.
     */
    public void createSystemNotificationForOngoingTracking() {

        if (getTrackingStatus() == ModelConstants.TRACKING_STATUS_RUNNING) {
            createSystemNotificationForCurrentTracking();
        }

    }

    /**
     * Swallows IllegalArgumentException, which cancelling can raise once the dialog's window is
     * detached. The finally block still clears mAlert and stores the current status in mAlertMode,
     * so a later non-forced popup call only rebuilds after the status changes.
     */
    private void cancelCurrentAlert() {

        if (mAlert == null)
            return;

        try {
            mAlert.cancel();
        } catch (java.lang.IllegalArgumentException iae) {
            //do nothing
        } finally {
            mAlert = null;
            mAlertMode = getTrackingStatus();
        }

    }

    /**
     * Builds the three-option list for reminders and the four-option list, which adds the
     * not-working choice, for overdue. For example, a last choice of 3 on the full list meets a
     * short list of length 3 and is reset to 0.
     */
    private AlertDialog createOverduePopupNotification(boolean shortVersion) {

        String textInterval10minutesExtension = mR.getString(R.string.alertTrackingOverdueOptionStillWorking10Minutes);
        String textInterval30minutesExtension = mR.getString(R.string.alertTrackingOverdueOptionStillWorking30Minutes);
        String textSelectionContinue = mR.getString(R.string.alertTrackingOverdueOptionDoneWorking);
        String textSelectionStop = mR.getString(R.string.alertTrackingOverdueOptionNotWorking);

        CharSequence alertListItemsShort[] = new CharSequence[]{textInterval10minutesExtension, textInterval30minutesExtension, textSelectionContinue};
        CharSequence alertListItemsFull[] = new CharSequence[]{textInterval10minutesExtension, textInterval30minutesExtension, textSelectionContinue, textSelectionStop};

        CharSequence items[] = shortVersion ? alertListItemsShort : alertListItemsFull;
        // A choice the shorter list lacks starts again from the first item, which the dialog shows.
        if (mAlertOverdueSelection >= items.length)
            mAlertOverdueSelection = 0;

        // Built on the foremost activity and not cancelable, so only OK closes it.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(TimeDoctorActivity.foremostActivity());

        alertBuilder
                .setCancelable(false)
                .setSingleChoiceItems(items, mAlertOverdueSelection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertOverdueSelection = which;
                    }
                })
                .setPositiveButton(mR.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Index 3 and any unknown index stop with first argument false, and 2
                        // stops with true; the extensions are 10*60*1000 = 600000 ms and 1800000
                        // ms.
                        switch (mAlertOverdueSelection) {
                            default:
                            case 3:
                                TaskManager.instance().stopCurrentTask(false, true);
                                break;
                            case 0:
                                TaskManager.instance().extendCurrentTaskUsingInterval(10 * 60 * 1000L);
                                break;
                            case 1:
                                TaskManager.instance().extendCurrentTaskUsingInterval(30 * 60 * 1000L);
                                break;
                            case 2:
                                TaskManager.instance().stopCurrentTask(true, true);
                                break;
                        }

                        // Cancelled after the task action, so mAlertMode records the status that
                        // action left behind.
                        cancelCurrentAlert();
                    }
                });
        AlertDialog alert = alertBuilder.create();

        updateOverduePopupNotification(alert);     //setup the alert according to the latest time values

        return alert;
    }

    /**
     * If the status differs from mAlertMode, it rebuilds through the non-forced path, which
     * replaces mAlert. Otherwise it only retitles: fixed text for REMINDER and the elapsed overdue
     * time for OVERDUE. During creation mAlertMode was just set, so that call only retitles.
     */
    private void updateOverduePopupNotification(AlertDialog alert) {

        if (alert == null)
            return;

        if (getTrackingStatus() != mAlertMode) {
            createPopupNotificationForCurrentTracking(false);     //the alert mode changed, re-create the alert
            return;
        }

        if (getTrackingStatus() == ModelConstants.TRACKING_STATUS_REMINDER) {
            alert.setTitle(mR.getString(R.string.alertTrackingReminderContent));
        }

        if (getTrackingStatus() == ModelConstants.TRACKING_STATUS_OVERDUE) {
            // Negated so that a reminder time in the past, such as -300000 ms, is formatted as
            // 300000 ms overdue.
            String timeOverdue = DateTimeHelper.formatMsToDetailedString(-TimeTrackingModel.instance().getTimeUntilTheReminder(), false, mR, false);
            alert.setTitle(String.format(mR.getString(R.string.alertTrackingOverdueContentTemplate), timeOverdue));
        }

    }

    /**
     * Informational dialog whose single button only closes it.
     */
    private AlertDialog createLongOverduePopupNotification() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(TimeDoctorActivity.foremostActivity());

        alertBuilder.setTitle(mR.getString(R.string.alertTrackingLongOverdueTitle))
                .setMessage(mR.getString(R.string.alertTrackingLongOverdueContent))
                .setCancelable(false)
                .setPositiveButton(mR.getString(R.string.alertTrackingLongOverdueButtonOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        cancelCurrentAlert();

                    }
                });

        return alertBuilder.create();
    }

    /**
     * Without force, nothing happens while mAlertMode equals the current status. Otherwise any
     * dialog is cancelled, the status is recorded and a dialog is built for LONG_OVERDUE, REMINDER
     * or OVERDUE. NONE, RUNNING and unlisted statuses leave mAlert null, so nothing is shown.
     */
    public void createPopupNotificationForCurrentTracking(boolean force) {

        if (!force && (mAlertMode == getTrackingStatus()))
            return;

        cancelCurrentAlert();
        // Set before building so that updateOverduePopupNotification, called during creation, sees
        // no status change and does not recurse.
        mAlertMode = getTrackingStatus();

        switch (getTrackingStatus()) {
            case ModelConstants.TRACKING_STATUS_NONE:
                break;

            case ModelConstants.TRACKING_STATUS_RUNNING:    //no popup for ongoing tracking
                break;

            case ModelConstants.TRACKING_STATUS_LONG_OVERDUE:
                mAlert = createLongOverduePopupNotification();
                break;

            case ModelConstants.TRACKING_STATUS_REMINDER:
                mAlert = createOverduePopupNotification(true);
                break;

            case ModelConstants.TRACKING_STATUS_OVERDUE:
                mAlert = createOverduePopupNotification(false);
                break;
        }

        if (mAlert == null)
            return;

        mAlert.show();

    }

    /**
     * Chooses by app state: a dialog in the foreground and a system notification in the
     * background.
     */
    public void createNotificationForCurrentTracking() {

        if (TimeDoctorActivity.isInForeground()) {
            createPopupNotificationForCurrentTracking(false);
        } else {
            createSystemNotificationForCurrentTracking();
        }

    }

    public void cancelCurrentSystemNotification() {
        getNotificationManager().cancel("TDNotification", 0);
    }

    /**
     * The order matters: the recorded alarm and the notification are removed first, then the next
     * alarm is set and the ongoing notification is redrawn if the status is RUNNING.
     */
    public void scheduleNotificationForCurrentTracking(boolean immediately) {
        unscheduleNotificationForCurrentTracking();
        scheduleNotificationForNextEvent(immediately);

        createSystemNotificationForOngoingTracking();
    }

    private void scheduleNotificationForNextEvent(boolean immediately) {

        int millisecondsUntilNextNotification = (int) TimeTrackingModel.instance().getTimeUntilNextTrackingEvent();
        // A negative delay is raised to 1000 ms.
        if (millisecondsUntilNextNotification < 0)
            millisecondsUntilNextNotification = 1000;  //don't have any negative timestamps for the event calculation

        //when requested immediately and the tracking is past the ongoing status, fire in one second
        millisecondsUntilNextNotification = immediately ? ((getTrackingStatus() > ModelConstants.TRACKING_STATUS_RUNNING) ? 1000 : millisecondsUntilNextNotification) : millisecondsUntilNextNotification;

        // For example, a computed 900000 ms stays 900000 unless immediately is true and the status
        // is above RUNNING, which gives 1000.
        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(System.currentTimeMillis());
        alarmCalendar.add(Calendar.MILLISECOND, millisecondsUntilNextNotification);

        // A new request code on each call, so each schedule creates its own PendingIntent;
        // cancelling relies on the stored intent, not on the code.
        int requestCode = (int) System.currentTimeMillis();
        Intent intent = new Intent(getContext(), NotificationReceiver.class);

        mNotificationPendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From M on, the idle-allowed exact alarm also fires during Doze; KitKat uses setExact
        // because set may be batched there; older versions use set, which is exact on them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getAlarmManager().setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), mNotificationPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getAlarmManager().setExact(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), mNotificationPendingIntent);
        } else {
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), mNotificationPendingIntent);
        }

    }

    /**
     * Always cancels the system notification, and cancels the alarm only when one is recorded.
     */
    public void unscheduleNotificationForCurrentTracking() {

        cancelCurrentSystemNotification();

        if (mNotificationPendingIntent == null)
            return;

        getAlarmManager().cancel(mNotificationPendingIntent);
        mNotificationPendingIntent = null;
    }

    /**
     * Lets listeners in the same process refresh after an alarm changed what is shown.
     */
    private void broadcastTrackingStatusChange() {
        Intent intent = new Intent(NotificationManager.TRACKING_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    /**
     * Alarm target that acts on the status at firing time: nothing for NONE or RUNNING, stop and
     * notify for LONG_OVERDUE, and notify and rearm for OVERDUE and REMINDER.
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            LoggingManager.getLogger(getClass()).info("Notification fired, tracking status is: " + NotificationManager.instance().getTrackingStatus());

            switch (NotificationManager.instance().getTrackingStatus()) {
                default:
                case ModelConstants.TRACKING_STATUS_NONE:
                    break;

                case ModelConstants.TRACKING_STATUS_RUNNING:
                    break;

                case ModelConstants.TRACKING_STATUS_LONG_OVERDUE:

                    // The flag is set after the stop and before the notification call: if the stop
                    // leaves the model at NONE, the flag makes getTrackingStatus report
                    // LONG_OVERDUE, so the long-overdue alert is shown rather than cancelled. No
                    // new alarm is set on this path.
                    TaskManager.instance().stopCurrentTask(false, true);
                    NotificationManager.instance().mAlertIsPendingForLongOverdue = true;
                    NotificationManager.instance().createNotificationForCurrentTracking();
                    NotificationManager.instance().broadcastTrackingStatusChange();
                    break;

                case ModelConstants.TRACKING_STATUS_OVERDUE:
                case ModelConstants.TRACKING_STATUS_REMINDER:

                    NotificationManager.instance().createNotificationForCurrentTracking();
                    // Chains the next alarm; it is not immediate, so the model's delay decides
                    // when the status is checked again.
                    NotificationManager.instance().scheduleNotificationForNextEvent(false);
                    NotificationManager.instance().broadcastTrackingStatusChange();
                    break;

            } //switch

        }
    }

    /**
     * Activity with no UI of its own: it redraws the ongoing notification, lets ActivityManager
     * rebuild the stack, then finishes at once.
     */
    public static class NotificationMainActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            LoggingManager.getLogger(getClass()).info("NotificationMainActivity is being created now.");
            super.onCreate(savedInstanceState);

            NotificationManager.instance().cancelCurrentSystemNotification();
            NotificationManager.instance().createSystemNotificationForOngoingTracking();

            ActivityManager.instance().recreateActivityStackIfNeeded();

            finish();
        }
    }

    public static class ActionContinueReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignores broadcasts with any other action; the comparison is case-insensitive.
            if (!intent.getAction().equalsIgnoreCase("com.garvero.timedoctor.action.CONTINUETASK"))
                return;

            LoggingManager.getLogger(getClass()).info("Received broadcast for continuing the task");

            // Removes the Yes/No notification before extending the task by its current interval.
            NotificationManager.instance().cancelCurrentSystemNotification();
            TaskManager.instance().extendCurrentTaskUsingCurrentInterval();

        }

    }

    public static class ActionStopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!intent.getAction().equalsIgnoreCase("com.garvero.timedoctor.action.STOPTASK"))
                return;

            LoggingManager.getLogger(getClass()).info("Received broadcast for stopping the task");

            // Uses the same stop arguments as the dialog's not-working option.
            NotificationManager.instance().cancelCurrentSystemNotification();
            TaskManager.instance().stopCurrentTask(false, true);

        }

    }
}
