package com.garvero.timedoctor.service.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.entities.TimeTrackingEntry;
import com.garvero.timedoctor.service.model.syncchain.SyncChain;
import com.garvero.timedoctor.service.model.syncchain.SyncChainProvider;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.DateTimeHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements basic model interaction: initializations and time tracking control routines decoupled from database
 * access implementations.
 */
class TimeTrackingModelBase extends TimeTrackingModelDaoLayer implements SyncChainProvider {

  /**
   * Intent extra keys used by the broadcasts below.
   */
  public static final String TIME_ON_TASK_MS = "com.garvero.timedoctor.model.TIME_ON_TASK_MS";
  public static final String TIME_TODAY_MS = "com.garvero.timedoctor.model.TIME_TODAY_MS";
  public static final String TASK_ID = "com.garvero.timedoctor.model.TASK_ID";
  public static final String TASK_MODE = "com.garvero.timedoctor.model.TASK_DURATION";
  public static final String TASK_DURATION = "com.garvero.timedoctor.model.TASK_MODE";

  // Broadcasts list.
  public static final String TIME_CHANGED = "com.garvero.timedoctor.model.TIME_CHANGED";
  public static final String TASK_CHANGED = "com.garvero.timedoctor.model.TASK_CHANGED";
  public static final String TIME_CHANGED_TOTAL = "com.garvero.timedoctor.model.TIME_CHANGED_TOTAL";
  public static final String TIME_ADDED_MANUALLY = "com.garvero.timedoctor.model.TIME_ADDED_MANUALLY";
  public static final String TASK_EXTENDED = "com.garvero.timedoctor.model.TASK_EXTENDED";

  // Holds and manages entry representing currently running timing session.
  protected TimeTrackingEntry mCurrentTrackingEntry;

  // Cached values for today total time for different tasks retrieved from the detailed server statistics. The first
  // value stores total time worked today based on the detailed stats as it is known as of the last successful statistics
  // sync.
  protected long mCachedTimeForTodayMs = 0;
  protected long mCachedTimeForThisWeekMs = 0;
  protected long mCachedTimeForThisMonthMs = 0;

  // A cache of time worked on the particular task for today. It is filled from the same detailed statistics response.
  protected SparseArray<Long> mServerTaskTimesCache = new SparseArray<>();

  // An auxiliary list holding entries which supposed to be uploaded.
  protected List<TimeTrackingEntry> mEntriesToUpload = null;

  // A temporary storage for the values of the response to the corresponding API requests retrieved
  // at the data receiving phase and later consumed at the data processing phase.
  protected HashMap<String, String> mUploadResponseData;
  protected HashMap<String, String> mTimestatResponseData;
  protected HashMap<String, String> mAllTasksTimeResponseData;

  protected TimeTrackingModelBase() {
    super();

    // Register to listen to various specific events.
    IntentFilter filter = new IntentFilter();
    // Task ID changes are handled by broadcastReceiver, which reassigns the stored records from
    // the old ID to the new one.
    filter.addAction(TaskModel.TASK_ID_CHANGED);
    LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
        .registerReceiver(broadcastReceiver, filter);
  }

  // SYNC IMPLEMENTATION

  @Override
  protected void syncWithServerPerformer() {
    // Check if we are logged into the server.
    if (!UserModel.instance().isLoggedIn()) {
      // Result 0 means no response processing happens, but the stored response maps are still
      // cleared.
      syncChainFinished(0, null);
      return;
    }

    // Make sure entries to be upload have proper end time.
    updateCurrentTrackingEntryEndTime(false);

    // Start sync chain.
    SyncChain syncChain = new SyncChain("SyncTime", this, "upload_time", "timestat", "get_all_tasks_time");
    // Tasks run in this order. The running entry's end time was already written above, so
    // "upload_time" sends it capped at the expected finish time.
    syncChain.start();

    // Sync locations.
    LocationModel.instance().syncWithServer();
  }

  /**
   * Retrieves parameters to call the given API method.
   */
  @Override
  public HashMap<String, String> getApiMethodParameters(String methodName) {
    // Names are compared case-insensitively. "get_all_tasks_time" and any unknown name fall
    // through to an empty parameter map.
    if (methodName.equalsIgnoreCase("upload_time")) {
      // Generate upload time record parameters, store fetched local records in the mEntriesToUpload so we can
      // process them when server response is received.
      return getUploadTimeParameters();
    } else if (methodName.equalsIgnoreCase("timestat")) {
      // Add parameter with the current company time.
      HashMap<String, String> parameters = new HashMap<>();
      parameters.put("time", WebClientUtils.dateToApiFormatString(UserModel.instance().getActualCompanyTime(), true));
      return parameters;
    }

    return new HashMap<String, String>();
  }

  /**
   * Get parameters of the time records that should be synchronized with the server. The list of the actual records
   * will be stored temporary for the response processing phase.
   */
  public HashMap<String, String> getUploadTimeParameters() {
    // Find out which records have to be uploaded and fill in the parameters.
    mEntriesToUpload = fetchRecordsForUploading();
    // fetchRecordsForUploading() must not return null, or size() throws here.
    mLog.info("Found " + mEntriesToUpload.size() + " records to upload");

    if (mEntriesToUpload.size() > 0) {
      // Generate parameters.
      HashMap<String, String> parameters = new HashMap<>();
      // The index i given to each entry must match the index used for "record_id" keys in
      // acceptTimeUploadResults(). mEntriesToUpload therefore must keep its order until the
      // response is processed.
      int i = 0;
      for (TimeTrackingEntry entry : mEntriesToUpload) {
        entry.populateToApiParameters(parameters, i);
        i++;
      }

      mLog.info("Prepared the following time upload parameters: " + parameters);
      return parameters;
    }

    // With nothing to upload this returns null, not an empty map. mEntriesToUpload is then an
    // empty list, not null.
    return null;
  }

  /**
   * Only stores the response. Parsing is deferred to syncChainFinished(), and only when the whole
   * chain succeeds. Unknown method names are dropped, and the chain continues for every name.
   */
  @Override
  public int syncChainReceivedData(HashMap<String, String> responseData, String apiMethod) {
    // Store in a variable according to the method name. However we store only that data for which we have a corresponding
    // data processing options in the sync chain data processing phase.
    if (apiMethod.equalsIgnoreCase("upload_time")) {
      mUploadResponseData = responseData;
    }
    if (apiMethod.equalsIgnoreCase("timestat")) {
      mTimestatResponseData = responseData;
    }
    if (apiMethod.equalsIgnoreCase("get_all_tasks_time")) {
      mAllTasksTimeResponseData = responseData;
    }

    return ModelConstants.CHAIN_STATUS_CONTINUE;
  }

  /**
   * Processes server response to a time upload request.
   */
  protected void acceptTimeUploadResults(final HashMap<String, String> responseData) {
    mLog.info("Processing the following time upload feedback: " + responseData.toString());

    // When nothing was prepared for upload, the per-task cache and the week and month totals are
    // left untouched as well.
    if (mEntriesToUpload == null) {
      return; // No records to process.
    }

    // Iterate over the records sent for the upload.
    getDaoSession().runInTx(new Runnable() {
      @Override
      public void run() {
        // i advances before parsing, so a missing or bad id does not shift the keys of later
        // entries. A missing key makes parseInt(null) throw NumberFormatException, and that entry
        // keeps its dbId and server end time unchanged.
        int i = 0;
        for (TimeTrackingEntry entry : mEntriesToUpload) {
          String key = WebClientUtils.responseDictKey("record_id", i);
          i++;
          String dbIdStr = responseData.get(key);

          // Inspect response.
          int dbId = 0;
          try {
            dbId = Integer.parseInt(dbIdStr);

            // Save server id, set the remote end time label, and mark the record as uploaded.
            entry.setDbId(dbId);
            Date remoteEndTime;
            if (entry.getIsFinished()) {
              remoteEndTime = entry.getEndTime();
            } else {
              // For a still-running entry, the server is assumed to know time only up to the
              // earlier of the last sync timestamp and the expected finish time.
              remoteEndTime = DateTimeHelper.earlierDate(mLastSyncTimestamp, entry.getExpectedFinishTime());
            }
            entry.setEndServerTime(remoteEndTime);
            getDaoSession().update(entry);
          } catch (NumberFormatException e) {
            // Error parsing raw record id number.
            mLog.warn("Error parsing time record id received from the server: " + e.getMessage());
          }
        }
      }
    });

    // Remove the cached per-task times and the times for this week and month.
    mServerTaskTimesCache.clear();
    // Only week and month are zeroed here. The today total survives until
    // acceptDetailedTimeStatistics() rebuilds it, while the per-task cache was cleared above.
    resetCachedTimes(false, true);

    // Save the total time worked aggregated over the whole week and month.
    readWeekAndMonthTimesFromResponse(responseData, "week_time", "month_time");
  }

  /**
   * Processes response received to "timestat" API request.
   */
  protected void acceptTimeStatistics(HashMap<String, String> responseData) {
    mLog.info("Processing the following time statistics: " + responseData.toString());

    // Erase and repopulate the cache for week and month stats.
    resetCachedTimes(false, true);

    // Save the total time worked for the week and for the current month.
    readWeekAndMonthTimesFromResponse(responseData, "week", "month");
  }

  /**
   * Process response received to "get_all_tasks_time" API request.
   */
  protected void acceptDetailedTimeStatistics(HashMap<String, String> responseData) {
    mLog.info("Processing the following detailed time statistics: " + responseData.toString());

    // Erase and repopulate the server detailed timestats values.
    resetCachedTimes(true, false);

    // Reads indexed pairs until the first index where either key is absent. A gap ends the loop
    // even if higher indexes exist.
    for (int entryNumber = 0; ; entryNumber++) {
      // Get the ID and time worked for today for the entry number
      String taskIdKey = WebClientUtils.responseDictKey("task_id", entryNumber);
      String timeKey = WebClientUtils.responseDictKey("total_time", entryNumber);
      String taskIdStr = responseData.get(taskIdKey);
      String timeStr = responseData.get(timeKey);
      if (taskIdStr == null || timeStr == null) {
        break; // This is the whole response.
      }

      try {
        // Save the values in the cache.
        int taskId = Integer.parseInt(taskIdStr);
        // Server times are seconds, for example "90" becomes 90000 ms.
        long timeForToday = Long.parseLong(timeStr) * 1000;
        // Negative marker IDs such as the -3 and -4 idle markers never reach the cache or the
        // total.
        if (taskId > 0) { // Only positive task IDs are counted.
          // If a task ID repeats, append() replaces its per-task value while both values are still
          // added to the today total.
          mServerTaskTimesCache.append(taskId, timeForToday);
          // Add to the common total for today.
          mCachedTimeForTodayMs += timeForToday;
        }
      } catch (NumberFormatException e) {
        // Error parsing raw record id number.
        mLog.warn("Error parsing task time record id received from the server: " + e.getMessage());
      }
    }

    // Update the apps labels and counters about the elapsed time for today now
    // as we have all the values.
    notifyListenersAboutActiveTimeChange();
    notifyListenersAboutTotalTimeChanged();
    mLog.info("Total time worked today based on detailed timestats is: " + mCachedTimeForTodayMs);
    mLog.info("Processed detailed timestats are as follows: " + mServerTaskTimesCache.toString());
  }

  @Override
  public void syncChainFinished(int syncResult, String errorString) {
    super.syncChainFinished(syncResult, errorString);

    // Only result 2 applies the responses, in this order. Upload results clear the per-task cache
    // first, and detailed stats refill it afterwards. The "timestat" week and month values
    // overwrite those from the upload response when both are present.
    if (syncResult == 2) {

      // Parse and save the response to the "upload_time" request.
      if (mUploadResponseData != null) {
        acceptTimeUploadResults(mUploadResponseData);
      }

      // Parse and save the response to the "timestat" request.
      if (mTimestatResponseData != null) {
        acceptTimeStatistics(mTimestatResponseData);
      }

      // Parse and save the response to the "get_all_tasks_time" request.
      if (mAllTasksTimeResponseData != null) {
        acceptDetailedTimeStatistics(mAllTasksTimeResponseData);
      }

      // Remove old outdated time records.
      cleanupOutdatedRecords();
    }

    // Get rid of the data storage used at the data processing phase of the sync chain.
    mUploadResponseData = null;
    // Cleared on every outcome, so a later partial chain never reuses stale responses.
    mTimestatResponseData = null;
    mAllTasksTimeResponseData = null;
  }

  // NOTIFICATION IMPLEMENTATION

  /**
   * Updates the views related to the changed entry.
   */
  public void notifyListenersAboutActiveTaskChange() {
    Intent i = new Intent(TASK_CHANGED);
    // -1 when nothing is being tracked.
    i.putExtra(TASK_ID, getCurrentTaskId());
    i.putExtra(TASK_MODE, getCurrentWorkMode());
    LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(i);
  }

  /**
   * Send a broadcast to update views withing the application about the change of the elapsed sessionTime.
   */
  public void notifyListenersAboutActiveTimeChange() {
    Intent i = new Intent(TIME_CHANGED);
    i.putExtra(TASK_ID, getCurrentTaskId());
    // When idle this asks for task -1, which yields only unsynced time recorded under -1.
    i.putExtra(TIME_ON_TASK_MS, getTaskTimeForToday(getCurrentTaskId()));
    i.putExtra(TIME_TODAY_MS, getTotalTimeForToday());
    LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(i);
  }

  public void notifyListenersAboutTimeAddedManually(Long time) {
    Intent i = new Intent(TIME_ADDED_MANUALLY);
    i.putExtra(TASK_DURATION, time);
    LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(i);
  }

  public void notifyListenersAboutTaskExtended() {
    Intent i = new Intent(TASK_EXTENDED);
    LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(i);
  }

  /**
   * Send a specific broadcast to update exclusively the count of total elapsed sessionTime for today.
   */
  public void notifyListenersAboutTotalTimeChanged() {
    Intent i = new Intent(TIME_CHANGED_TOTAL);
    LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(i);
  }

  // TIMING INTERACTION IMPLEMENTATION

  /**
   * Returns ID of the task currently being tracked, or -1 if we are not actively tracking any task.
   */
  public int getCurrentTaskId() {
    return mCurrentTrackingEntry != null ? mCurrentTrackingEntry.getTaskId() : ModelConstants.TASK_ID_NULL;
  }

  public int getCurrentWorkMode() {
    if (mCurrentTrackingEntry != null) {
      // Same codes this class writes as work mode: mobile for a timing record, idle for an idle
      // marker.
      return ModelConstants.WORK_MODE_MOBILE;
    } else {
      return ModelConstants.WORK_MODE_IDLE;
    }
  }

  /**
   * Returns the amount of time remaining until timer enters the prompting stage. Returns defaultTaskDuration if we are
   * currently not actively tracking anything.
   */
  public long getTimeUntilTheReminder() {
    // intValue() truncates the default duration to int.
    return (mCurrentTrackingEntry != null) ? mCurrentTrackingEntry.getRemainingTimeInterval() :
        UserModel.instance().getActualDefaultTaskDuration().intValue();
  }

  /**
   * Get accumulated total time for this day counting synced time records as they are known from the last server
   * stats response and non-synced entities time record.
   */
  public long getTotalTimeForToday() {
    // The server total from the last detailed stats plus time not yet synced since the first
    // second of today in company time.
    return mCachedTimeForTodayMs +
        getTotalUnsyncedTimeForPeriod(null, DateTimeHelper.getFirstSecondOfTodayCompanyTime());
  }

  public long getTotalTimeForThisWeek() {
    Date firstDayOfWeek = DateTimeHelper.getFirstSecondOfTheWeek(UserModel.instance().getActualCompanyTime());
    return mCachedTimeForThisWeekMs + getTotalUnsyncedTimeForPeriod(null, firstDayOfWeek);
  }

  public long getTotalTimeForThisMonth() {
    Date firstDayOfTheMonth = DateTimeHelper.getFirstSecondOfTheMonth(UserModel.instance().getActualCompanyTime());
    return mCachedTimeForThisMonthMs + getTotalUnsyncedTimeForPeriod(null, firstDayOfTheMonth);
  }

  /**
   * Get accumulated time for this day spent on particular task.
   */
  public long getTaskTimeForToday(int taskId) {
    Long timeForToday = mServerTaskTimesCache.get(taskId);
    // Tasks absent from the server cache count as 0 synced time.
    timeForToday = (timeForToday == null) ? 0 : timeForToday;

    return timeForToday + getTotalUnsyncedTimeForPeriod(taskId, DateTimeHelper.getFirstSecondOfTodayCompanyTime());
  }

  /**
   * Get the total unsynced time tracked since the given date, either for a particular task or for all tasks.
   */
  protected long getTotalUnsyncedTimeForPeriod(Integer taskId, Date startFrom) {
    long total = 0;
    List<TimeTrackingEntry> entries = null;

    // A null taskId means all tasks.
    if (taskId != null) {
      entries = fetchRecordsForPeriodForTask(startFrom, taskId);
    } else {
      entries = fetchRecordsForPeriod(startFrom);
    }

    // The fetch methods must return a non-null list.
    for (TimeTrackingEntry entry : entries) {
      total += entry.getElapsedSinceLastSyncInterval();
    }

    return total;
  }

  /**
   * Get rid of the cached per-task durations and counts for today, and time for this week and month.
   */
  public void resetCachedTimes(boolean removeTodayDuration, boolean removeWeekAndMonthTimes) {
    if (removeTodayDuration) {
      mServerTaskTimesCache.clear();
      mCachedTimeForTodayMs = 0;
    }

    if (removeWeekAndMonthTimes) {
      mCachedTimeForThisWeekMs = 0;
      mCachedTimeForThisMonthMs = 0;
    }
  }

  /**
   * Populate actual week and month counters for the responses where they come
   */
  protected void readWeekAndMonthTimesFromResponse(HashMap<String, String> responseData, String weekKey,
      String monthKey) {
    // Save the total time worked aggregated over the whole week and month.
    String weekTime = responseData.get(weekKey);
    String monthTime = responseData.get(monthKey);
    // An absent key keeps the current value. A parse error sets it to 0.
    if (weekTime != null) {
      try {
        // Seconds to ms, for example "3600" becomes 3600000.
        mCachedTimeForThisWeekMs = Long.parseLong(weekTime) * 1000;
      } catch (NumberFormatException e) {
        // Error parsing time for the week.
        mCachedTimeForThisWeekMs = 0;
        mLog.warn("Error parsing time worked for this week as received from the server: " + e.getMessage());
      }
    }
    if (monthTime != null) {
      try {
        mCachedTimeForThisMonthMs = Long.parseLong(monthTime) * 1000;
      } catch (NumberFormatException e) {
        // Error parsing time for the month.
        mCachedTimeForThisMonthMs = 0;
        mLog.warn("Error parsing time worked for this month as received from the server: " + e.getMessage());
      }
    }
  }

  /**
   * Reassign our records referring to the old task ID to the new task ID.
   */
  protected void onTaskIdChanged(int oldTaskId, int newTaskId) {
    List<TimeTrackingEntry> entries = fetchRecordsForTask(oldTaskId);
    if (entries == null || entries.isEmpty()) {
      return;
    }

    for (TimeTrackingEntry e : entries) {
      e.setTaskId(newTaskId);
      getDaoSession().update(e);
    }
  }

  // RECORDS INSERTION AND REMOVAL IMPLEMENTATION

  /**
   * Remove the records which are too old to be preserved.
   */
  protected void cleanupOutdatedRecords() {
    // Don't remove anything when we are logged out.
    if (!UserModel.instance().isLoggedIn()) {
      // Records are kept while logged out, so unsynced time is not purged.
      return;
    }

    // Retrieve outdated records and remove them from the database.
    List<TimeTrackingEntry> entries = fetchRecordsForPurging();
    if (entries == null || entries.isEmpty()) {
      return;
    }

    for (TimeTrackingEntry e : entries) {
      getDaoSession().delete(e);
    }
  }

  /**
   * Mark that we have just returned from the idle state. Otherwise we might recalculate the idle into the currently
   * active task.
   */
  protected void addIdleMarker(int taskId, Date time) {
    // A zero-length, already finished entry. It is only a boundary in the stored records and adds
    // no time.
    TimeTrackingEntry entry = new TimeTrackingEntry();
    entry.setWorkMode(ModelConstants.WORK_MODE_IDLE);
    entry.setWorkSubMode(ModelConstants.WORK_SUBMODE_NONE);
    entry.setTaskId(taskId);
    entry.setUserId(UserModel.instance().getActualUserId());
    entry.setDbId(-1);
    entry.setIsFinished(true);
    entry.setStartTime(time);
    entry.setEndTime(time);
    getDaoSession().insert(entry);
  }

  protected void createNewTimingRecord(int taskId, boolean considerIdleTime) {
    // Only one open entry is allowed. The caller must close the current one first.
    if (mCurrentTrackingEntry != null) {
      // Attempting to create the new record when we have uncompleted one.
      mLog.warn("We have to close the previous tracking entry before starting the new one.");
      return;
    }

    Date timeOfCreation = UserModel.instance().getActualCompanyTime();
    if (considerIdleTime) {
      // The marker is stored before the new entry, with the same timestamp. TASK_ID_END marks a
      // close.
      addIdleMarker(ModelConstants.TASK_ID_START, timeOfCreation);
    }

    // Create record for the new timing session.
    mCurrentTrackingEntry = new TimeTrackingEntry();
    mCurrentTrackingEntry.setWorkMode(ModelConstants.WORK_MODE_MOBILE);
    mCurrentTrackingEntry.setWorkSubMode(ModelConstants.WORK_SUBMODE_NONE);
    mCurrentTrackingEntry.setTaskId(taskId);
    mCurrentTrackingEntry.setUserId(UserModel.instance().getActualUserId());
    mCurrentTrackingEntry.setDbId(-1);
    mCurrentTrackingEntry.setIsFinished(false);
    mCurrentTrackingEntry.setStartTime(timeOfCreation);
    // Starts with zero length. updateCurrentTrackingEntryEndTime() moves the end time forward
    // later.
    mCurrentTrackingEntry.setEndTime(timeOfCreation);
    // Creation time plus the default duration in ms, for example 12:00 plus 1800000 becomes 12:30.
    // This is the cap for the end time.
    mCurrentTrackingEntry.setExpectedFinishTime(new Date(timeOfCreation.getTime() +
        UserModel.instance().getActualDefaultTaskDuration().intValue()));
    getDaoSession().insert(mCurrentTrackingEntry);
  }

  protected TimeTrackingEntry insertNewManualTimeEntry(int taskId, Date start, Date end) {
    TimeTrackingEntry entry = new TimeTrackingEntry();
    entry.setWorkMode(ModelConstants.WORK_MODE_MANUAL);
    entry.setWorkSubMode(ModelConstants.WORK_SUBMODE_NONE);
    entry.setTaskId(taskId);
    entry.setUserId(UserModel.instance().getActualUserId());
    entry.setDbId(-1);
    entry.setIsFinished(true); //manual added time records are considered as finished
    entry.setStartTime(start);
    entry.setEndTime(end);
    // A manual entry is complete, so its cap equals its end.
    entry.setExpectedFinishTime(end);
    getDaoSession().insert(entry);
    return entry;
  }

  /**
   * Update time, finished state, and our views for this finished session.
   */
  protected void closeCurrentTimingRecord(boolean considerIdleTime) {
    if (mCurrentTrackingEntry == null) {
      mLog.warn("Attempting to close the null-record.");
      return;
    }

    // check if the current tracking is past midnight
    checkIfCurrentTimingIsPastMidnight();

    updateCurrentTrackingEntryEndTime(true);
    if (considerIdleTime) {
      // Uses the end time just capped and stored, so the marker lines up with the record's end.
      addIdleMarker(ModelConstants.TASK_ID_END, mCurrentTrackingEntry.getEndTime());
    }
    // Clearing this lets createNewTimingRecord() start a new session.
    mCurrentTrackingEntry = null;
  }

  // check and handle cases when timing is past midnight
  protected void checkIfCurrentTimingIsPastMidnight() {
    if (mCurrentTrackingEntry == null) {
      return;
    }

    boolean startsBeforeToday =
        mCurrentTrackingEntry.getStartTime().before(DateTimeHelper.getFirstSecondOfTodayCompanyTime());

    boolean endsNextDay =
        mCurrentTrackingEntry.getExpectedFinishTime().after(
            DateTimeHelper.getFirstSecondOfTheNextDate(mCurrentTrackingEntry.getStartTime()));

    // Splits only an entry that began before today and whose expected finish lies after the first
    // second of the day following its start date.
    if (startsBeforeToday && endsNextDay) {
      mCurrentTrackingEntry.setIsFinished(true);
      // The first part is closed at the last second of its start date.
      mCurrentTrackingEntry.setEndTime(DateTimeHelper.getLastSecondOfTheDate(mCurrentTrackingEntry.getStartTime()));

      getDaoSession().update(mCurrentTrackingEntry);

      Date startTime = mCurrentTrackingEntry.getStartTime();
      Date firstSecondOfTheNextDate = DateTimeHelper.getFirstSecondOfTheNextDate(mCurrentTrackingEntry.getStartTime());
      Date expectedFinishTime = mCurrentTrackingEntry.getExpectedFinishTime();
      int taskId = mCurrentTrackingEntry.getTaskId();

      // Must be null, or createNewTimingRecord() refuses to create the second part.
      mCurrentTrackingEntry = null;
      // false keeps the split from adding an idle marker. The creation-time values set here are
      // overwritten below.
      createNewTimingRecord(taskId, false);

      // The original start is kept as the session start. The cap is carried over instead of being
      // reset to the default duration.
      mCurrentTrackingEntry.setStartSessionTime(startTime);
      mCurrentTrackingEntry.setStartTime(firstSecondOfTheNextDate);
      mCurrentTrackingEntry.setEndTime(firstSecondOfTheNextDate);
      mCurrentTrackingEntry.setExpectedFinishTime(expectedFinishTime);

      // A second write is needed because the insert stored the creation-time values.
      getDaoSession().update(mCurrentTrackingEntry);
    }
  }

  /**
   * Modifies end time of the current tracking entry. We assume that end time is either actual time, or expected
   * finishing time, whichever comes earlier. Attempting to change end time of the completed tracking entry is an
   * invalid behavior.
   *
   * @param finished should be true if we also need to finalize timing record.
   */
  protected void updateCurrentTrackingEntryEndTime(boolean finished) {
    if (mCurrentTrackingEntry != null) {
      // Capped at the expected finish time, for example an expected finish of 12:30 checked at
      // 12:45 gives 12:30.
      mCurrentTrackingEntry.setEndTime(DateTimeHelper
          .earlierDate(UserModel.instance().getActualCompanyTime(), mCurrentTrackingEntry.getExpectedFinishTime()));
      if (finished) {
        mCurrentTrackingEntry.setIsFinished(true);
      }

      getDaoSession().update(mCurrentTrackingEntry);
    }
  }

  /**
   * Listen for important events.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      switch (action) {
        case TaskModel.TASK_ID_CHANGED:
          // 0 stands for a missing extra. The change is ignored unless both IDs are non-zero.
          int oldId = intent.getIntExtra(TaskModel.TASK_ID_OLD, 0);
          int newId = intent.getIntExtra(TaskModel.TASK_ID_NEW, 0);
          if (oldId != 0 && newId != 0) {
            onTaskIdChanged(oldId, newId);
          }
          break;
      }
    }
  };
}
