/*
 * Runs greenDAO queries over stored time-tracking entries, always limited to the rows of the
 * logged-in user. Each public-facing fetch or count helper builds a WhereCondition from the small
 * condition methods below. It then passes it to fetchRecords or countRecords, which add the
 * current-user filter and run the query. Compound conditions are combined through a fresh query
 * builder from createQb, which only joins them and is then discarded. When no user is logged in,
 * queries are skipped: lists come back null and counts come back -1.
 */
package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.model.entities.TimeTrackingEntry;
import com.garvero.timedoctor.service.model.entities.TimeTrackingEntryDao;
import com.garvero.timedoctor.utils.DateTimeHelper;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;
import java.util.List;

public abstract class TimeTrackingModelDaoLayer extends BaseModel<TimeTrackingEntry> {

    /***************************************************************
     * fetch records
     **************************************************************/
    protected TimeTrackingEntry fetchLastInterruptedRecord() {
        // Returns the unfinished entry with the latest start time, or null if there is none;
        // limit(1) keeps unique() from failing when several entries are unfinished.
        if (UserModel.instance().isLoggedIn()) {
            return createQb()
                    .where(conditionCurrentUser(), conditionIsUnfinished())
                    .orderDesc(TimeTrackingEntryDao.Properties.StartTime)
                    .limit(1)
                    .unique();
        } else {
            return null;
        }
    }

    protected List<TimeTrackingEntry> fetchRecords(WhereCondition condition) {
        return fetchRecords(condition, 0);
    }

    /**
     * A limit of zero or less means no limit. Results are always ordered oldest start first, and
     * the method returns null rather than an empty list when logged out, so callers must check for
     * null.
     */
    protected List<TimeTrackingEntry> fetchRecords(WhereCondition condition, int limit) {
        if (!UserModel.instance().isLoggedIn()) {
            return null;
        }

        QueryBuilder<TimeTrackingEntry> queryBuilder;

        // A null condition still restricts the query to the current user.
        if (condition != null) {
            queryBuilder = createQb().where(conditionCurrentUser(), condition);
        } else {
            queryBuilder = createQb().where(conditionCurrentUser());
        }

        if (limit > 0) {
            return queryBuilder.orderAsc(TimeTrackingEntryDao.Properties.StartTime)
                    .limit(limit)
                    .list();
        } else {
            return queryBuilder.orderAsc(TimeTrackingEntryDao.Properties.StartTime)
                    .list();
        }
    }

    protected long countRecords(WhereCondition condition) {
        if (!UserModel.instance().isLoggedIn()) {
            // -1 marks the logged-out case; hasRecordsForUploading reads it as "nothing to upload"
            // because -1 > 0 is false.
            return -1;
        }

        QueryBuilder<TimeTrackingEntry> queryBuilder;

        if (condition != null) {
            queryBuilder = createQb().where(conditionCurrentUser(), condition);
        } else {
            queryBuilder = createQb().where(conditionCurrentUser());
        }

        return queryBuilder.count();
    }

    protected List<TimeTrackingEntry> fetchRecordsForPeriod(Date start) {
        return fetchRecords(conditionStartedAtOrAfter(start));
    }

    protected List<TimeTrackingEntry> fetchRecordsForPeriodForTask(Date start, int taskId) {
        return fetchRecords(createQb().and(conditionStartedAtOrAfter(start), conditionTask(taskId)));
    }

    /**
     * Purgeable entries are synced, finished, and started strictly before the cutoff from
     * DateTimeHelper, because the flag is false and gives lt rather than le.
     */
    protected List<TimeTrackingEntry> fetchRecordsForPurging() {
        return fetchRecords(createQb().and(
                conditionIsSynced(),
                conditionIsFinished(),
                conditionStartedBefore(
                        DateTimeHelper.getFirstSecondOfDateTwoWeeksBackCompanyTime(),
                        false)));
    }

    protected List<TimeTrackingEntry> fetchRecordsForTask(int taskId) {
        return fetchRecords(conditionTask(taskId));
    }

    protected boolean hasRecordsForUploading() {
        return countRecords(createQb().and(conditionValidTaskForUpload(), conditionIsUnsynced())) > 0;
    }

    protected List<TimeTrackingEntry> fetchRecordsForUploading() {
        // Uploads go in batches of at most 100 entries, oldest first, so repeated calls work
        // through the backlog in start-time order.
        return fetchRecords(createQb().and(conditionValidTaskForUpload(), conditionIsUnsynced()), 100);
    }

    /***************************************************************
     * conditions
     **************************************************************/

    protected WhereCondition conditionCurrentUser() {
        // When logged out this matches USER_ID_NULL, but the fetch and count methods return before
        // querying in that case.
        return TimeTrackingEntryDao.Properties.UserId.eq(UserModel.instance().getActualUserId());
    }

    protected WhereCondition conditionIsSynced() {
        // The raw SQL uses table column names directly, so it must follow any renaming of the
        // generated columns.
        WhereCondition endEqualsServerEnd = new WhereCondition.StringCondition("END_TIME=END_SERVER_TIME");
        WhereCondition hasServerEnd = TimeTrackingEntryDao.Properties.EndServerTime.isNotNull();
        return createQb().and(endEqualsServerEnd, hasServerEnd);
    }

    protected WhereCondition conditionIsFinished() {
        return TimeTrackingEntryDao.Properties.IsFinished.eq(true);
    }

    protected WhereCondition conditionIsUnfinished() {
        return TimeTrackingEntryDao.Properties.IsFinished.eq(false);
    }

    protected WhereCondition conditionIsUnsynced() {
        // In SQL a comparison with a NULL END_SERVER_TIME is never true, so entries with no server
        // end need the separate isNull branch. An entry whose END_TIME is below END_SERVER_TIME
        // matches neither this condition nor conditionIsSynced.
        WhereCondition endAhead = new WhereCondition.StringCondition("END_TIME > END_SERVER_TIME");
        WhereCondition noServerEnd = TimeTrackingEntryDao.Properties.EndServerTime.isNull();
        return createQb().or(endAhead, noServerEnd);
    }

    /**
     * Matches entries that cover the start, lie within [start, end], or cover the end, all with
     * inclusive bounds; duration is in milliseconds and is unboxed, so it must be non-null.
     * Example: start 10:00 and duration 3600000 give end 11:00. Then 9:30–10:15 matches outer,
     * 10:10–10:50 matches inner, and 10:45–11:30 matches inner2end. An entry ending exactly at
     * 10:00 also matches.
     */
    public WhereCondition conditionOverlapping(Date start, Long duration) {
        Date end = new Date(start.getTime() + duration);
        WhereCondition outer = createQb().and(conditionStartedBefore(start, true), conditionEndedAfter(start, true));
        WhereCondition inner = createQb().and(conditionStartedAfter(start, true), conditionEndedBefore(end, true));
        WhereCondition inner2end = createQb().and(conditionStartedBefore(end, true), conditionEndedAfter(end, true));
        return createQb().or(outer, inner, inner2end);
    }

    protected WhereCondition conditionStartedAtOrAfter(Date start) {
        return TimeTrackingEntryDao.Properties.StartTime.ge(start);
    }

    /**
     * The inclusive flag chooses le over lt; the same pattern holds for the three helpers below.
     */
    protected WhereCondition conditionStartedBefore(Date start, boolean inclusive) {
        return (inclusive ?
                TimeTrackingEntryDao.Properties.StartTime.le(start) :
                TimeTrackingEntryDao.Properties.StartTime.lt(start)
        );
    }

    protected WhereCondition conditionStartedAfter(Date start, boolean inclusive) {
        return (inclusive ?
                TimeTrackingEntryDao.Properties.StartTime.ge(start) :
                TimeTrackingEntryDao.Properties.StartTime.gt(start)
        );
    }

    protected WhereCondition conditionEndedBefore(Date end, boolean inclusive) {
        return (inclusive ?
                TimeTrackingEntryDao.Properties.EndTime.le(end) :
                TimeTrackingEntryDao.Properties.EndTime.lt(end)
        );
    }

    protected WhereCondition conditionEndedAfter(Date end, boolean inclusive) {
        return (inclusive ?
                TimeTrackingEntryDao.Properties.EndTime.ge(end) :
                TimeTrackingEntryDao.Properties.EndTime.gt(end)
        );
    }

    protected WhereCondition conditionTask(int taskId) {
        return TimeTrackingEntryDao.Properties.TaskId.eq(taskId);
    }

    protected WhereCondition conditionTimeManual() {
        return TimeTrackingEntryDao.Properties.WorkMode.eq(ModelConstants.WORK_MODE_MANUAL);
    }

    protected WhereCondition conditionTimeMobile() {
        return TimeTrackingEntryDao.Properties.WorkMode.eq(ModelConstants.WORK_MODE_MOBILE);
    }

    protected WhereCondition conditionValidTaskForUpload() {
        // Entries whose end lies before their start are kept out of uploads.
        WhereCondition endAfterStart = new WhereCondition.StringCondition("END_TIME >= START_TIME");

        // Task ids of TASK_ID_NEW and below are excluded.
        WhereCondition notHiddenTask = TimeTrackingEntryDao.Properties.TaskId.gt(ModelConstants.TASK_ID_NEW);

        return createQb().and(endAfterStart, notHiddenTask);
    }

    protected WhereCondition conditionUser(Integer userId) {
        return TimeTrackingEntryDao.Properties.UserId.eq(userId);
    }

    @Override
    protected QueryBuilder<TimeTrackingEntry> createQb() {
        // Every call returns a new builder, so conditions and queries never share builder state.
        return getDaoSession().getTimeTrackingEntryDao().queryBuilder();
    }
}
