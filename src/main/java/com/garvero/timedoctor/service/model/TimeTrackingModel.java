package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.service.model.entities.TimeTrackingEntry;
import com.garvero.timedoctor.service.model.entities.TimeTrackingEntryDao;
import com.garvero.timedoctor.utils.DateTimeHelper;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * The model manages time tracking data. There are two kinds of time trackings:
 *      - Automatic tracking: keeps track of time intervals while working on a task.
 *      - Manual tracking: the user can manually add a time interval for a task.
 */

public class TimeTrackingModel extends TimeTrackingModelBase {

    private static TimeTrackingModel mInstance;

    /**
     * Created lazily on first call.
     */
    public static TimeTrackingModel instance() {
        if (mInstance == null) {
            mInstance = new TimeTrackingModel();
        }
        return mInstance;
    }

    /**
     * Creates the singleton instance.
     */
    public static void init() {
        // Forces creation early, so later callers share the same instance.
        instance();
    }

    /**
     * Checks if a time range overlaps with existing tracking time intervals.
     */
    public boolean hasOverlappingIntervals(Date startTime, Long duration) {
        return countRecords(conditionOverlapping(startTime, duration)) > 0;
    }

    /**
     * Gets tracking time intervals that overlap with the specified time range.
     */
    public List<TimeTrackingEntry> getOverlappingIntervals(Date startTime, Long duration) {
        // Unlike hasOverlappingIntervals, only mobile and manual entries are returned, so the two
        // can disagree.
        WhereCondition typeCondition = createQb().or(conditionTimeMobile(), conditionTimeManual());
        return fetchRecords(createQb().and(typeCondition, conditionOverlapping(startTime, duration)));
    }

    /**
     * Gets, if any, the task of the first tracking entry that overlaps with the specified time interval.
     */
    public TimeDoctorTask getSingleOverlappingTask(Date startTime, Long duration) {
        List<TimeTrackingEntry> overlappingEntries = getOverlappingIntervals(startTime, duration);
        TimeDoctorTask overlappingTask = null;
        if ((overlappingEntries != null) && (overlappingEntries.size() > 0)) {
            // The first entry in fetch order is used. If its task no longer exists, the result is
            // null.
            overlappingTask = TaskModel.instance().findTaskWithDbId(overlappingEntries.get(0).getTaskId());
        }
        return overlappingTask;
    }

    /**
     * Gets all tasks whose time scope overlaps with the specified time range.
     */
    public List<TimeDoctorTask> getAllUniqueOverlappingTasks(Date startTime, Long duration) {
        List<TimeTrackingEntry> overlappingEntries = getOverlappingIntervals(startTime, duration);
        ArrayList<TimeDoctorTask> uniqueTasks = new ArrayList<>();
        for (TimeTrackingEntry entry : overlappingEntries) {
            TimeDoctorTask task = TaskModel.instance().findTaskWithDbId(entry.getTaskId());
            // Duplicates are dropped using the task's equals. Order of first appearance is kept.
            if ((task != null) && !uniqueTasks.contains(task)) {
                uniqueTasks.add(task);
            }
        }
        return uniqueTasks;
    }

    /**
     * Creates a manual time tracking entry, split in two if it crosses midnight.
     */
    public void addManualTime(TimeDoctorTask task, Date startTime, Long duration, boolean addIdleMarker) {
        // A null task is ignored completely: no markers, no entries, no sync.
        if (task == null) {
            return;
        }
        if (addIdleMarker) {
            addIdleMarker(ModelConstants.TASK_ID_START, startTime);
        }
        // Duration is in milliseconds. For example, a start of 23:30 and a duration of 3,600,000
        // gives an end of 00:30. That is stored as 23:30 to the last second of the day, plus the
        // first second of the next day to 00:30. Only one split is made, so spans over several
        // midnights still give two entries.
        Date endTime = new Date(startTime.getTime() + duration);
        Date dayEnd = DateTimeHelper.getLastSecondOfTheDate(startTime);
        Date dayNewStart = DateTimeHelper.getFirstSecondOfTheDate(endTime);
        if (endTime.after(dayEnd)) {
            insertNewManualTimeEntry(task.getDbId(), startTime, dayEnd);
            insertNewManualTimeEntry(task.getDbId(), dayNewStart, endTime);
        } else {
            insertNewManualTimeEntry(task.getDbId(), startTime, endTime);
        }
        if (addIdleMarker) {
            addIdleMarker(ModelConstants.TASK_ID_END, endTime);
        }
        // Listeners receive the full duration, not the per-day parts.
        notifyListenersAboutTimeAddedManually(duration);
        syncWithServer();
    }

    /**
     * Sets the model to work on the specified task. Closes currently open tracking entry, if any.
     */
    public void startWorkingOnTask(TimeDoctorTask task) {
        if (task == null) {
            return;
        }
        startWorkingOnTask(task.getDbId());
    }

    public void startWorkingOnTask(int taskDbId) {
        // Computed before the current record is closed. Switching tasks always closes with false;
        // only finishWorking passes a computed flag.
        boolean considerIdleTime = getCurrentWorkMode() != ModelConstants.WORK_MODE_MOBILE;
        if (mCurrentTrackingEntry != null) {
            closeCurrentTimingRecord(false);
        }
        createNewTimingRecord(taskDbId, considerIdleTime);
        notifyListenersAboutActiveTaskChange();
        notifyListenersAboutActiveTimeChange();
        syncWithServer();
        TestingManager.copyDbToExternalStorage();
    }

    /**
     * Stops working on current task, if any.
     */
    public void finishWorking() {
        boolean considerIdleTime = getCurrentWorkMode() != ModelConstants.WORK_MODE_IDLE;
        if (mCurrentTrackingEntry != null) {
            closeCurrentTimingRecord(considerIdleTime);
        }
        notifyListenersAboutActiveTaskChange();
        notifyListenersAboutActiveTimeChange();
        syncWithServer();
        TestingManager.copyDbToExternalStorage();
    }

    /**
     * Extends current time tracking by the default task duration.
     */
    public void extendCurrentTracking() {
        extendCurrentTracking(UserModel.instance().getActualDefaultTaskDuration().intValue());
    }

    /**
     * Moves the expected finish time of the current tracking to the given interval from now.
     */
    public void extendCurrentTracking(long extensionInterval) {
        if (mCurrentTrackingEntry == null) {
            return;
        }
        // The new finish time is counted from company time now, not from the old finish time. For
        // example, 1,800,000 ms means 30 minutes from now. Clearing the alert flag lets the alert
        // fire again.
        mCurrentTrackingEntry.setExpectedFinishTime(new Date(UserModel.instance().getActualCompanyTime().getTime() + extensionInterval));
        mCurrentTrackingEntry.setAlertHasFired(false);
        getDaoSession().update(mCurrentTrackingEntry);
        notifyListenersAboutTaskExtended();
    }

    /**
     *  Looks for an interrupted open timing record and opens it again if found.
     */
    public boolean restoreLastInterruptedTracking() {
        // Overwritten even when nothing is found, which leaves no current entry. The midnight
        // check runs before listeners are told.
        mCurrentTrackingEntry = fetchLastInterruptedRecord();
        if (mCurrentTrackingEntry != null) {
            checkIfCurrentTimingIsPastMidnight();
            notifyListenersAboutActiveTaskChange();
            notifyListenersAboutActiveTimeChange();
            return true;
        }
        return false;
    }

    /**
     * Resets cached times and takes care of tracking that is still open past midnight.
     */
    public void handleTheBeginningOfTheNewDay () {
        resetCachedTimes(true, true);
        checkIfCurrentTimingIsPastMidnight();
        notifyListenersAboutActiveTimeChange();
        syncWithServer();
    }

    /**
     * Returns time until the reminder, or the default task duration when nothing is tracked.
     */
    @Override
    public long getTimeUntilTheReminder() {
        if (mCurrentTrackingEntry == null) {
            // With nothing tracked, the full default duration is returned.
            return UserModel.instance().getActualDefaultTaskDuration().intValue();
        } else {
            return mCurrentTrackingEntry.getRemainingTimeInterval();
        }
    }

    /**
     * Returns time until the next tracking event, or -1 if there is none.
     */
    public long getTimeUntilNextTrackingEvent() {
        if (mCurrentTrackingEntry == null) {
            return -1;
        }
        // Running, reminder and overdue statuses return the remaining time, reminder and overdue
        // intervals. Any other status returns -1, the same as having no entry.
        switch (mCurrentTrackingEntry.getTrackingStatus()) {
            case ModelConstants.TRACKING_STATUS_RUNNING: {
                return mCurrentTrackingEntry.getRemainingTimeInterval();
            }
            case ModelConstants.TRACKING_STATUS_REMINDER: {
                return mCurrentTrackingEntry.getRemainingReminderInterval();
            }
            case ModelConstants.TRACKING_STATUS_OVERDUE: {
                return mCurrentTrackingEntry.getRemainingOverdueInterval();
            }
            default: {
                return -1;
            }
        }
    }

    public int getTrackingStatus() {
        if (mCurrentTrackingEntry == null) {
            return ModelConstants.TRACKING_STATUS_NONE;
        }
        return mCurrentTrackingEntry.getTrackingStatus();
    }

    public TimeTrackingEntry getCurrentTimeTrackingEntry() {
        return mCurrentTrackingEntry;
    }

    /**
     * Returns the most recent time tracking entry.
     */
    private TimeTrackingEntry getMostRecentTrackingEntry() {

        // Covers entries of every type for the current user. The latest end time wins.
        return createQb()
                .where(conditionCurrentUser())
                .orderDesc(TimeTrackingEntryDao.Properties.EndTime)
                .limit(1)
                .unique();
    }

    /**
     * Returns the ID of the most recently tracked task.
     */
    public Integer getLaskTrackedTaskId() {
        TimeTrackingEntry lastEntry = getMostRecentTrackingEntry();
        return (lastEntry != null)? lastEntry.getTaskId() : null;
    }

    /**
     * Returns the end time of the most recently tracked task.
     */
    public Date getLaskTrackedTaskEndTime() {
        TimeTrackingEntry lastEntry = getMostRecentTrackingEntry();
        return (lastEntry != null)? lastEntry.getEndTime() : null;
    }
}
