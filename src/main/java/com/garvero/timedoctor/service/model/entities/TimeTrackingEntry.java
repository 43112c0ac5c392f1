/*
 * Holds one time-tracking record: a task, user, work mode and sub-mode, with start, end,
 * expected-finish and last-reported times. It computes millisecond intervals against the time
 * UserModel.instance().getActualCompanyTime() returns: time left until the expected finish, time
 * not yet reported to the server, and a four-level status derived from the time left. It also
 * copies itself into and out of flat string maps whose keys come from
 * WebClientUtils.responseDictKey(name, index), so several entries can share one map.
 * TimeTrackingEntryDao stores it locally and builds instances through the long constructor.
 */
package com.garvero.timedoctor.service.model.entities;

import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.DateTimeHelper;

import java.util.Date;
import java.util.HashMap;

public class TimeTrackingEntry extends TimeDoctorModelBaseEntity {
    /**
     * Local database key. It is null until the entry is first inserted, and then
     * TimeTrackingEntryDao sets it from the row id.
     */
    private Long id;

    /**
     * Neither populateWithApiResponse nor populateToApiParameters touches userId, so it must be
     * set locally.
     */
    private int userId;
    private int taskId;

	private Date startTime;
	private Date endTime;
	private Date expectedFinishTime;  // not sent to server
	/**
	 * Marks how far time has already been reported. When it is null, both interval methods measure
	 * from startTime instead, and it is never read from or written to the API maps.
	 */
	private Date endServerTime;
	/**
	 * Exchanged with the server under the key "initial_task_time".
	 */
	private Date startSessionTime;

    // record_id in server responses - not to be confused with primary key in local database, which is "id" above.
	private int dbId;

	/**
	 * Sent as "1" or "0", and read back as true for any positive value.
	 */
	private boolean isFinished;

    private int workMode;
    /**
     * Exchanged with the server under the key "sub_category".
     */
    private int workSubMode;

    /**
     * TimeTrackingEntryDao has no column for this flag, so every entry loaded from the database
     * starts with it false.
     */
    boolean mAlertHasFired = false;

	public TimeTrackingEntry() {
	}

	public TimeTrackingEntry(Long id) {
		this.id = id;
	}

	/**
	 * The parameter order matches the column order TimeTrackingEntryDao.readEntity passes, so
	 * reordering parameters means changing that call too. The alert flag is not a parameter.
	 */
	public TimeTrackingEntry(Long id, int dbId, Date endServerTime, Date endTime, Date expectedFinishTime, boolean isFinished,
			Date startSessionTime, Date startTime, int taskId, int userId, int workMode, int workSubMode) {
		this.id = id;
		this.dbId = dbId;
		this.endServerTime = endServerTime;
		this.endTime = endTime;
		this.expectedFinishTime = expectedFinishTime;
		this.isFinished = isFinished;
		this.startSessionTime = startSessionTime;
		this.startTime = startTime;
		this.taskId = taskId;
		this.userId = userId;
		this.workMode = workMode;
		this.workSubMode = workSubMode;
	}

	public Long getId() {
	    return this.id;
	}

	public void setId(Long id) {
	    this.id = id;
	}

	public int getDbId() {
	    return this.dbId;
	}

	public void setDbId(int dbId) {
	    this.dbId = dbId;
	}

	public Date getEndServerTime() {
	    return this.endServerTime;
	}

	public void setEndServerTime(Date endServerTime) {
	    this.endServerTime = endServerTime;
	}

	public Date getEndTime() {
	    return this.endTime;
	}

	public void setEndTime(Date endTime) {
	    this.endTime = endTime;
	}

	public Date getExpectedFinishTime() {
	    return this.expectedFinishTime;
	}

	public void setExpectedFinishTime(Date expectedFinishTime) {
	    this.expectedFinishTime = expectedFinishTime;
	}

	public boolean getIsFinished() {
	    return this.isFinished;
	}

	public void setIsFinished(boolean isFinished) {
	    this.isFinished = isFinished;
	}

	public Date getStartSessionTime() {
	    return this.startSessionTime;
	}

	public void setStartSessionTime(Date startSessionTime) {
	    this.startSessionTime = startSessionTime;
	}

	public Date getStartTime() {
	    return this.startTime;
	}

	public void setStartTime(Date startTime) {
	    this.startTime = startTime;
	}

	public int getTaskId() {
	    return this.taskId;
	}

	public void setTaskId(int taskId) {
	    this.taskId = taskId;
	}

	public int getUserId() {
	    return this.userId;
	}

	public void setUserId(int userId) {
	    this.userId = userId;
	}

	public int getWorkMode() {
	    return this.workMode;
	}

	public void setWorkMode(int workMode) {
	    this.workMode = workMode;
	}

	public int getWorkSubMode() {
	    return this.workSubMode;
	}

	public void setWorkSubMode(int workSubMode) {
	    this.workSubMode = workSubMode;
	}

    public boolean getAlertHasFired() {
	    return this.mAlertHasFired;
    }

    public void setAlertHasFired(boolean hasFired) {
	    this.mAlertHasFired = hasFired;
    }

	// functionality
    public long getElapsedSinceLastSyncInterval() {
        if (!getIsFinished()) {
            final Date now = UserModel.instance().getActualCompanyTime();
            // The end of the span is the date DateTimeHelper.earlierDate returns for the current
            // company time and the expected finish time.
            final Date earlierOfNowOrFinishTime = DateTimeHelper.earlierDate(now, getExpectedFinishTime());
            Date latestTimeSyncedToServer;
            if (getEndServerTime() != null) {
                latestTimeSyncedToServer = getEndServerTime();
            } else {
                latestTimeSyncedToServer = getStartTime();
            }

            // Example: a marker of 10:00 and an end of 10:30 give 1,800,000 ms. Unlike
            // getUnsyncedTimeInterval, this result is not clamped and can be negative.
            return earlierOfNowOrFinishTime.getTime() - latestTimeSyncedToServer.getTime();
        }

        // A finished entry is measured up to its stored endTime instead of the current time.
        return getUnsyncedTimeInterval();
    }

    // 4 hours
    public long getRemainingOverdueInterval() {
		// This reaches zero exactly when the time left equals minus TRACKING_INTERVAL_OVERDUE, the
		// point where getTrackingStatus moves from overdue to long overdue.
		return getRemainingTimeInterval() + ModelConstants.TRACKING_INTERVAL_OVERDUE;
	}

	// 15 minutes
	public long getRemainingReminderInterval() {
		// This reaches zero exactly when the time left equals minus TRACKING_INTERVAL_REMINDER,
		// the point where getTrackingStatus moves from reminder to overdue.
		return getRemainingTimeInterval() + ModelConstants.TRACKING_INTERVAL_REMINDER;
	}

	public long getRemainingTimeInterval() {
		if (getExpectedFinishTime() != null) {
	        // Positive before the expected finish and negative after it. Example: an expected
	        // finish of 12:00 with a company time of 11:45 gives 900,000 ms.
	        return (getExpectedFinishTime().getTime() - UserModel.instance().getActualCompanyTime().getTime());
		}

		// With no expected finish this returns 0, and getTrackingStatus then reports a reminder.
		return 0;
    }

    public long getUnsyncedTimeInterval() {
        // The last reported end time is used when known; otherwise the span starts at startTime,
        // which must then be non-null.
        Date lastSyncMarker = null;
        if (getEndServerTime() != null) {
            lastSyncMarker = getEndServerTime();
        } else {
            lastSyncMarker = getStartTime();
        }

        // endTime must be non-null here. Example: a marker of 10:20 and an endTime of 10:15 give
        // -300,000 ms.
        final long unsyncedTimeInterval = getEndTime().getTime() - lastSyncMarker.getTime();
        // Zero or negative spans are clamped to 0, so this method never reports negative
        // unreported time.
        if (unsyncedTimeInterval > 0) {
            return unsyncedTimeInterval;
        }

        return 0;
    }

    // 0: time left, 1: up to 15 minutes over, 2: up to 4 hours over, 3: otherwise
    public int getTrackingStatus() {
        // Read once so that every band below compares the same value.
        final long timeRemaining = getRemainingTimeInterval();
        if (timeRemaining > 0) {
            return ModelConstants.TRACKING_STATUS_RUNNING;
        } else if (timeRemaining <= 0 && timeRemaining > -ModelConstants.TRACKING_INTERVAL_REMINDER) {
            return ModelConstants.TRACKING_STATUS_REMINDER;
        } else if (timeRemaining <= -ModelConstants.TRACKING_INTERVAL_REMINDER && timeRemaining > -ModelConstants.TRACKING_INTERVAL_OVERDUE) {
            return ModelConstants.TRACKING_STATUS_OVERDUE;
        } else {
            return ModelConstants.TRACKING_STATUS_LONG_OVERDUE;
        }
    }


	@Override
	public boolean populateWithApiResponse(HashMap<String, String> map, int index) throws Exception {
		// The index picks one entry out of a map holding several; each field is looked up under
		// its name combined with that index.
		String taskId = map.get(WebClientUtils.responseDictKey("task", index));
		String workMode = map.get(WebClientUtils.responseDictKey("work_mode", index));
		String subCategory = map.get(WebClientUtils.responseDictKey("sub_category", index));
		String startTime = map.get(WebClientUtils.responseDictKey("start_time", index));
		String endTime = map.get(WebClientUtils.responseDictKey("end_time", index));
		String startSessionTime = map.get(WebClientUtils.responseDictKey("initial_task_time", index));
		String dbId = map.get(WebClientUtils.responseDictKey("record_id", index));
		String isFinished = map.get(WebClientUtils.responseDictKey("finished", index));

		// these are required
		if ((taskId == null) || (workMode == null) || (startTime == null)) {
			// Only these three values are checked before parsing, and the entry is left unchanged
			// when any of them is missing.
			throw new Exception("Invalid time tracking entry in response data.");
		}

		setTaskId(Integer.parseInt(taskId));
		setWorkMode(Integer.parseInt(workMode));
		// sub_category, record_id and finished are parsed without a null check.
		// Integer.parseInt(null) throws NumberFormatException, so a missing value fails there
		// rather than with the message above.
		setWorkSubMode(Integer.parseInt(subCategory));
		setStartTime(WebClientUtils.dateFromApiFormatString(startTime));
		setEndTime(WebClientUtils.dateFromApiFormatString(endTime));
        setStartSessionTime(WebClientUtils.dateFromApiFormatString(startSessionTime));
        setDbId(Integer.parseInt(dbId));
        // Any positive number marks the entry finished, while "0" or a negative value leaves it
        // unfinished.
        setIsFinished(Integer.parseInt(isFinished) > 0);

		// Returns true whenever no exception was thrown. id, userId, endServerTime and
		// expectedFinishTime are left as they were.
		return true;
	}

	@Override
	public void populateToApiParameters(HashMap<String, String> map, int index) {
		// Writes under the same indexed keys that populateWithApiResponse reads. The local id,
		// userId and endServerTime are not included.
		map.put(WebClientUtils.responseDictKey("task", index), String.valueOf(getTaskId()));
		map.put(WebClientUtils.responseDictKey("work_mode", index), String.valueOf(getWorkMode()));
        map.put(WebClientUtils.responseDictKey("sub_category", index), String.valueOf(getWorkSubMode()));
		map.put(WebClientUtils.responseDictKey("start_time", index), WebClientUtils.dateToApiFormatString(getStartTime(), false));
		map.put(WebClientUtils.responseDictKey("end_time", index), WebClientUtils.dateToApiFormatString(getEndTime(), false));
		map.put(WebClientUtils.responseDictKey("initial_task_time", index), WebClientUtils.dateToApiFormatString(getStartSessionTime(), false));
		map.put(WebClientUtils.responseDictKey("record_id", index), String.valueOf(getDbId()));
		map.put(WebClientUtils.responseDictKey("finished", index), getIsFinished() ? "1" : "0");
	}
}
