/*
 * Keeps the local task table in step with the server and answers task queries for the rest of the
 * model layer. syncWithServerPerformer starts a sync chain, which is plain or tied to one
 * integration. The chain asks getApiMethodParameters for each call's parameters and passes each
 * reply to syncChainReceivedData. That method merges downloaded tasks or applies the old-to-new id
 * mapping returned by an upload. mLastSyncTimestamp is stamped whenever parameters are requested
 * and is then written into SynchronizedAt of every task a reply handler touches;
 * conditionNeedsUploading compares that column with ModifiedAt. A local broadcast receiver moves
 * tasks when folder or project ids change and forgets integration sync times on logout. The
 * condition helpers build greenDAO clauses, mostly LIKE matches on the TAGS column.
 */
package com.garvero.timedoctor.service.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTaskDao;
import com.garvero.timedoctor.service.model.syncchain.SyncChain;
import com.garvero.timedoctor.service.model.syncchain.SyncChainIntegratedTasks;
import com.garvero.timedoctor.service.model.syncchain.SyncChainProvider;
import com.garvero.timedoctor.service.webclient.WebClientUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common task model logic: synchronization of tasks with the server and task queries.
 */

class TaskModelBase extends BaseModel<TimeDoctorTask> implements SyncChainProvider {

    /***************************************** CONSTANTS **************************************/
    public static final String TASKS_UPDATED = "com.garvero.timedoctor.model.TASKS_UPDATED";
    /**
     * Sent once per remapped task after an upload reply; the old and new ids travel as Integer
     * extras under TASK_ID_OLD and TASK_ID_NEW.
     */
    public static final String TASK_ID_CHANGED = "com.garvero.timedoctor.model.TASK_ID_CHANGED";
    /**
     * Boolean extra on TASKS_UPDATED that is true when at least one changed task was permanent
     * before or after the change.
     */
    public static final String TASKS_UPDATED_PERMANENT = "com.garvero.timedoctor.model.TASKS_UPDATED_PERMANENT";

    public static final String TASK_ID_OLD = "com.garvero.timedoctor.model.TASK_ID_OLD";
    public static final String TASK_ID_NEW = "com.garvero.timedoctor.model.TASK_ID_NEW";

    /**
     * Used only by findTaskWithName: Active and Inactive add the matching tag condition, and All
     * adds no status condition.
     */
    public enum TaskStatusFilter {
        TaskStatusFilterActive,
        TaskStatusFilterInactive,
        TaskStatusFilterAll
    }

    // If the given integration has not been queried for the past number of millis,
    // consider tasks for this integration outdated...
    private static final int INTEGRATED_TASK_LIFETIME = 300000;

    /***************************************** MEMBERS **************************************/
    private String mIntegrationToSync;
    /**
     * Maps an integration name to the company time at which a sync chain for it was started; it is
     * read by integrationIsOutdated and emptied on logout.
     */
    private HashMap<String, Date> mLastIntegrationSyncTimestamps = new HashMap<>();

    /**
     * Java runs field initializers before the constructor body, so broadcastReceiver is already
     * built when it is registered here.
     */
    protected TaskModelBase() {
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction(FolderModel.FOLDER_ID_CHANGED);
        broadcastIntentFilter.addAction(ProjectModel.PROJECT_ID_CHANGED);
        broadcastIntentFilter.addAction(UserModel.USER_LOGGED_OUT);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, broadcastIntentFilter);
    }

    /**
     * Runs on local broadcasts for the three actions registered in the constructor; any other
     * action falls through the switch untouched.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case FolderModel.FOLDER_ID_CHANGED: {
                    // A missing extra reads as 0, so tasks move only when both ids are present and
                    // non-zero; for example old 5 and new 0 does nothing.
                    Integer oldFolderId = intent.getIntExtra(FolderModel.FOLDER_ID_OLD, 0);
                    Integer newFolderId = intent.getIntExtra(FolderModel.FOLDER_ID_NEW, 0);
                    if (oldFolderId != 0 && newFolderId != 0) {
                        moveTasksBetweenFolders(oldFolderId, newFolderId);
                    }
                    break;
                }
                case ProjectModel.PROJECT_ID_CHANGED: {
                    Integer oldProjectId = intent.getIntExtra(ProjectModel.PROJECT_ID_OLD, 0);
                    Integer newProjectId = intent.getIntExtra(ProjectModel.PROJECT_ID_NEW, 0);
                    if (oldProjectId != 0 && newProjectId != 0) {
                        moveTasksBetweenProjects(oldProjectId, newProjectId);
                    }
                    break;
                }
                case UserModel.USER_LOGGED_OUT: {
                    // A sync that is running or queued is only logged here, not stopped.
                    if (mIsSyncing || mHasPendingSyncRequest) {
                        mLog.warn("Task Model was syncing the data during the logout.");
                    }
                    // After this, integrationIsOutdated returns true for every integration until
                    // it is synced again.
                    mLastIntegrationSyncTimestamps.clear();
                    break;
                }
            }
        }
    };

    /**
     * Returns true when the integration was never synced, or when its last sync start is at least
     * INTEGRATED_TASK_LIFETIME ms old. For example, a sync started at 10:00:00 gives false at
     * 10:04:00 (240000 ms) and true at 10:05:00 (300000 ms).
     */
    public boolean integrationIsOutdated(String integrationName) {
        if (mLastIntegrationSyncTimestamps.get(integrationName) == null) {
            return true;
        }
        // Both ends of the difference come from getActualCompanyTime, so the age is measured on
        // the company clock.
        long millisSinceLastSync =
                UserModel.instance().getActualCompanyTime().getTime() -
                        mLastIntegrationSyncTimestamps.get(integrationName).getTime();
        mLog.info("No syncing for " + integrationName + " for the past: " + millisSinceLastSync + "ms.");
        return (millisSinceLastSync < INTEGRATED_TASK_LIFETIME) ? false : true;
    }

    public String getIntegrationToSync() {
        return mIntegrationToSync;
    }

    /**
     * A null value selects the plain chain in syncWithServerPerformer; a non-null value selects
     * the integration chain for that name.
     */
    public void setIntegrationToSync(String mIntegrationToSync) {
        this.mIntegrationToSync = mIntegrationToSync;
    }

    /***************************************** SYNCHRONIZATION WITH SERVER **************************************/


    @Override
    protected void syncWithServerPerformer() {
        // When logged out the chain is reported finished straight away, and no server call is
        // made.
        if (!UserModel.instance().isLoggedIn()) {
            syncChainFinished(0, null);
            return;
        }
        SyncChain syncChain;
        if (mIntegrationToSync != null) {
            // The integration chain adds the sync_start and sync_status calls to the download and
            // upload calls.
            syncChain = new SyncChainIntegratedTasks("SyncTasks", mIntegrationToSync, this,
                    "sync_start", "sync_status",
                    "get_tasks3", "upload_tasks2");
            // The timestamp is taken when the chain starts, not when it ends, so a chain that
            // later fails still counts as recent for integrationIsOutdated.
            mLastIntegrationSyncTimestamps.put(mIntegrationToSync, UserModel.instance().getActualCompanyTime());
        } else {
            // The plain chain names only the download and upload calls.
            syncChain = new SyncChain("SyncTasks", this, "get_tasks3", "upload_tasks2");
        }
        syncChain.start();
    }


    @Override
    public HashMap<String, String> getApiMethodParameters(final String methodName) {
        // Stamped on every parameter request, including sync_start and sync_status. The reply
        // handlers copy this value into SynchronizedAt, so touched tasks carry the time of the
        // latest request made before their reply.
        mLastSyncTimestamp = UserModel.instance().getActualCompanyTime();

        // Any method other than the download and upload calls gets an empty parameter map.
        if (methodName.equals("get_tasks3")) {
            return getGetTasksParameters();
        }
        if (methodName.equals("upload_tasks2")) {
            return getUploadTasksParameters();
        }
        return new HashMap<>();
    }

    public HashMap<String, String> getGetTasksParameters() {
        // The newest SynchronizedAt among the current user's tasks serves as the incremental
        // download cursor.
        TimeDoctorTask newestTask = createQb()
                .where(conditionCurrentUser())
                .orderDesc(TimeDoctorTaskDao.Properties.SynchronizedAt)
                .limit(1)
                .unique();
        HashMap<String, String> parameters = new HashMap<>();
        // Stays an empty string when the user has no tasks or none has been synchronized yet, and
        // it is sent that way.
        String lastTaskSyncDate = "";
        if (newestTask != null && newestTask.getSynchronizedAt() != null) {
            lastTaskSyncDate = WebClientUtils.dateToApiFormatString(newestTask.getSynchronizedAt(), false);
        }
        mLog.info("Last task synchronization timestamp is: " + lastTaskSyncDate);
        parameters.put("timestamp", lastTaskSyncDate);
        return parameters;
    }

    public HashMap<String, String> getUploadTasksParameters() {
        // At most 100 tasks go per upload; more are sent through the CHAIN_STATUS_RETRY_REFETCH
        // path in acceptTaskUploadResults.
        List<TimeDoctorTask> modifiedTasks = createQb().where(conditionUpload()).limit(100).list();
        mLog.info("Found " + modifiedTasks.size() + " tasks to upload");
        if (modifiedTasks.size() > 0) {
            HashMap<String, String> parameters = new HashMap<>();
            int index = 0;
            for (TimeDoctorTask task : modifiedTasks) {
                // The running index keeps each task's parameter keys apart inside the one shared
                // map.
                task.populateToApiParameters(parameters, index);
                index++;
            }
            mLog.info("Prepared the following task upload parameters: " + parameters);
            return parameters;
        } else {
            // Returns null, not an empty map, when nothing is pending.
            return null;
        }
    }

    @Override
    public int syncChainReceivedData(final HashMap<String, String> responseData, final String methodName) {
        // Only a sync_status reply with status "in_progress" repeats the call. Any other
        // sync_status reply, and any unknown method, continues the chain.
        if (methodName.equals("sync_status") && responseData.get("status").equals("in_progress")) {
            return ModelConstants.CHAIN_STATUS_RETRY;
        } else if (methodName.equals("get_tasks3")) {
            // The download and upload handlers decide the chain status themselves.
            return acceptTaskDownloadResults(responseData);
        } else if (methodName.equals("upload_tasks2")) {
            return acceptTaskUploadResults(responseData);
        } else {
            return ModelConstants.CHAIN_STATUS_CONTINUE;
        }
    }

    /**
     * Walks the indexed reply entries 0, 1, 2 and so on inside one database transaction, stopping
     * at the first index that has no task_id.
     */
    protected int acceptTaskDownloadResults(final HashMap<String, String> responseData) {
        getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                boolean dataModified = false;
                boolean permanentModified = false;
                while (true) {
                    // responseDictKey builds the per-index key for a field name, and the same
                    // scheme is used for tags.
                    String taskId = responseData.get(WebClientUtils.responseDictKey("task_id", index));
                    // look for tasks with the same database id or the same uuid
                    String tags = responseData.get(WebClientUtils.responseDictKey("tags", index));
                    // Reading the uuid from the tags lets a task that is stored locally under
                    // another id still be matched.
                    String taskUUID = TimeDoctorTask.readUuidFromTagString(tags);
                    // The uuid read for the terminating index is simply discarded.
                    if (taskId == null) {
                        break;
                    }
                    // The database id is looked up first, and the uuid is used only if that finds
                    // nothing.
                    TimeDoctorTask existingTask = findTaskWithDbIdOrUUID(Integer.parseInt(taskId), taskUUID);
                    try {
                        if (existingTask != null) {
                            // Captured before populating, so a task that stops being permanent
                            // still sets permanentModified.
                            boolean isPermanent = existingTask.getIsPermanent();
                            // populateWithApiResponse reports whether anything changed; unchanged
                            // tasks keep their old SynchronizedAt and do not mark the batch as
                            // modified.
                            if (existingTask.populateWithApiResponse(responseData, index)) {
                                existingTask.setSynchronizedAt(mLastSyncTimestamp);
                                getDaoSession().update(existingTask);
                                mLog.info("Existing task entity has been updated.");
                                dataModified = true;
                                // For example, a task that was permanent and is not after the
                                // update still sets the flag to true; the OR assignment keeps it
                                // true once set.
                                permanentModified |= (isPermanent || existingTask.getIsPermanent());
                            }
                        } else {
                            TimeDoctorTask task = TimeDoctorTask.taskFromApiResponseAtIndex(responseData, index);
                            task.setSynchronizedAt(mLastSyncTimestamp);
                            getDaoSession().insert(task);
                            mLog.info("New task entity has been created.");
                            dataModified = true;
                            permanentModified |= task.getIsPermanent();
                        }
                    } catch (Exception e) {
                        // The failing entry is skipped and the loop goes on with the next index.
                        mLog.info("Failed to process the task entity: wrong data received from the server.");
                    }
                    index++;
                }
                mLog.info("Downloaded and processed " + index + " tasks from the server");
                // Weights are normalized and listeners notified only when some entry was inserted
                // or updated; the normalization runs inside this same transaction.
                if (dataModified) {
                    normalizeTaskWeights();
                    notifyListenersAboutTaskUpdates(permanentModified);
                }
            }
        });
        // The download step lets the chain continue whatever happened to individual entries.
        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }


    /**
     * The reply maps local ids to server ids through keys of the form map[old] whose value is the
     * new id.
     */
    protected int acceptTaskUploadResults(final HashMap<String, String> responseData) {
        if (responseData != null && responseData.size() != 0) {
            getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    mLog.info("Processing the following task id mapping: " + responseData.toString());
                    // For example, the key "map[12]" with value "345" gives group(1) "12", so the
                    // local task 12 becomes 345.
                    Pattern p = Pattern.compile("map\\[(.*)\\]");
                    for (String key : responseData.keySet()) {
                        Matcher m = p.matcher(key);
                        if (m.find()) {
                            try {
                                Integer oldId = Integer.parseInt(m.group(1));
                                Integer newId = Integer.parseInt(responseData.get(key));
                                // The lookup is limited to the current user; a mapping for an
                                // unknown id is ignored.
                                TimeDoctorTask task = findTaskWithDbId(oldId);
                                if (task != null) {
                                    task.setDbId(newId);
                                    // Setting SynchronizedAt here keeps the task from matching
                                    // conditionNeedsUploading again unless it is modified later.
                                    task.setSynchronizedAt(mLastSyncTimestamp);
                                    getDaoSession().update(task);
                                    mLog.info("Updated task id from " + oldId + " to " + newId);
                                    // The id-change broadcast is sent from inside the transaction,
                                    // once per remapped task.
                                    notifyListenersAboutTaskIdChange(oldId, newId);
                                }
                            } catch (NumberFormatException e) {
                                // A malformed key or value is logged, and the remaining keys are
                                // still processed.
                                mLog.error("Error parsing task id mapping for key " + key + ", exception: " + e.getMessage());
                            }
                        }
                    }
                }
            });
            // Retries with refetched parameters only when a non-empty mapping was processed and
            // tasks still need uploading. Otherwise the chain continues.
            if (hasTasksToUpload()) {
                return ModelConstants.CHAIN_STATUS_RETRY_REFETCH;
            }
        }
        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    @Override
    protected boolean tryFixingUpInvalidRecords(int errorCode, String errorDescription) {
        // Only this one error code and description pair is handled; every other error returns
        // false.
        if (errorCode == 7 && errorDescription != null && errorDescription.equalsIgnoreCase("missing task name")) {
            boolean hasChangedAnything = false;
            // Unlike getUploadTasksParameters this scans every pending task, not just the first
            // 100.
            List<TimeDoctorTask> modifiedTasks = createQb().where(conditionUpload()).list();
            for (TimeDoctorTask task : modifiedTasks) {
                // A blank name is replaced by the task's uuid and the task is made inactive, so
                // the next upload carries a non-empty name.
                if (task.getName().trim().length() == 0) {
                    task.setName(task.getUuid());
                    task.setIsActive(false);
                    getDaoSession().update(task);
                    hasChangedAnything = true;
                }
            }
            if (hasChangedAnything) {
                // Listeners are notified and a new sync is started; returning true tells the
                // caller the error was dealt with.
                notifyListenersAboutDataUpdate();
                syncWithServer();
                return true;
            }
        }
        return false;
    }


    /***************************************** LISTENERS **************************************/

    @Override
    protected void notifyListenersAboutDataUpdate() {
        // A generic data update is reported as touching no permanent task.
        notifyListenersAboutTaskUpdates(false);
    }

    protected void notifyListenersAboutTaskIdChange(Integer oldId, Integer newId) {
        Intent intent = new Intent(TASK_ID_CHANGED);
        intent.putExtra(TASK_ID_OLD, oldId);
        intent.putExtra(TASK_ID_NEW, newId);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutTaskUpdates(boolean permanentModified) {
        Intent intent = new Intent(TASKS_UPDATED);
        intent.putExtra(TASKS_UPDATED_PERMANENT, permanentModified);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    /***************************************** QUERY UTILITIES **************************************/

    public boolean hasTasksToUpload() {
        // Uses the same condition as the upload query, so it is true exactly when
        // getUploadTasksParameters would find something.
        return createQb().where(conditionUpload()).count() > 0;
    }


    /**
     * A null uuid makes the fallback return null, so the result then depends only on the database
     * id.
     */
    protected TimeDoctorTask findTaskWithDbIdOrUUID(Integer taskDbId, String taskUUID) {
        TimeDoctorTask task = findTaskWithDbId(taskDbId);
        if (task == null) {
            task = findTaskWithUUID(taskUUID);
        }
        return task;
    }

    /**
     * Returns null when logged out; otherwise it returns the first match under the current user,
     * project and status filter.
     */
    protected TimeDoctorTask findTaskWithName(String taskName, Integer projectDbId, TaskStatusFilter statusFilter) {
        if (!UserModel.instance().isLoggedIn()) {
            return null;
        }
        TimeDoctorTask taskWithName;
        switch (statusFilter) {
            case TaskStatusFilterActive:
                taskWithName = createQb().where(conditionCurrentUser(), conditionNameIs(taskName), conditionProject(projectDbId), conditionActive()).limit(1).unique();
                break;
            case TaskStatusFilterInactive:
                taskWithName = createQb().where(conditionCurrentUser(), conditionNameIs(taskName), conditionProject(projectDbId), conditionInactive()).limit(1).unique();
                break;
            // default sits above TaskStatusFilterAll, so any value not listed falls into the
            // no-status query.
            default:
            case TaskStatusFilterAll:
                taskWithName = createQb().where(conditionCurrentUser(), conditionNameIs(taskName), conditionProject(projectDbId)).limit(1).unique();
                break;
        }
        return taskWithName;
    }

    protected List<TimeDoctorTask> fetchTasks(WhereCondition additionalCondition) {
        // ORDER_NATURAL is neither name order, so it reaches the weight-ascending branch.
        return fetchTasks(additionalCondition, ModelConstants.ORDER_NATURAL);
    }

    /**
     * ORDER_ASCENDING sorts by name ascending and ORDER_DESCENDING by name descending. Any other
     * value sorts by ascending weight. Returns null, not an empty list, when logged out.
     */
    protected List<TimeDoctorTask> fetchTasks(WhereCondition additionalCondition, int sortOrder) {
        // Callers must handle null here, as the move methods do.
        if (!UserModel.instance().isLoggedIn()) {
            return null;
        }
        QueryBuilder<TimeDoctorTask> qb;
        if (additionalCondition != null) {
            // The extra condition is ANDed with the current-user condition; null means the user's
            // tasks only.
            qb = createQb().where(conditionCurrentUser(), additionalCondition);
        } else {
            qb = createQb().where(conditionCurrentUser());
        }
        List<TimeDoctorTask> tasks;
        if (sortOrder == ModelConstants.ORDER_ASCENDING) {
            // ascending
            tasks = qb.orderAsc(TimeDoctorTaskDao.Properties.Name).list();
        } else if (sortOrder == ModelConstants.ORDER_DESCENDING) {
            // descending
            tasks = qb.orderDesc(TimeDoctorTaskDao.Properties.Name).list();
        } else {
            // weight order
            tasks = qb.orderAsc(TimeDoctorTaskDao.Properties.Weight).list();
        }

        return tasks;
    }

    /**
     * Reports 0 when logged out instead of querying.
     */
    protected long countTasks(WhereCondition additionalCondition) {
        if (!UserModel.instance().isLoggedIn()) {
            return 0;
        }
        QueryBuilder<TimeDoctorTask> qb;
        if (additionalCondition != null) {
            qb = createQb().where(conditionCurrentUser(), additionalCondition);
        } else {
            qb = createQb().where(conditionCurrentUser());
        }
        return qb.count();
    }

    /** Returns the Task entity with given database id. Returns the first found entity */
    public TimeDoctorTask findTaskWithDbId(Integer taskDbId) {
        // A null id returns null without running a query.
        if (taskDbId == null) {
            return null;
        }
        // greenDAO's unique() throws when more than one row comes back; limit(1) keeps duplicate
        // ids from causing that.
        return createQb()
                .where(conditionCurrentUser(), TimeDoctorTaskDao.Properties.DbId.eq(taskDbId))
                .limit(1)
                .unique();
    }

    /** Returns the Task entity with given Long id. Returns the first found entity */
    public TimeDoctorTask findTaskWithId(Long taskId) {
        if (taskId == null) {
            return null;
        }
        return createQb()
                .where(conditionCurrentUser(), TimeDoctorTaskDao.Properties.Id.eq(taskId))
                .limit(1)
                .unique();
    }


    /**
     * The uuid is matched as a substring of the TAGS column through conditionUuid.
     */
    protected TimeDoctorTask findTaskWithUUID(String uuid) {
        if (uuid == null) {
            return null;
        }
        return createQb()
                .where(conditionCurrentUser(), conditionUuid(uuid))
                .limit(1)
                .unique();
    }


    /**
     * Local ids count down from the lowest DbId across all stored tasks, whatever the user. For
     * example, a lowest id of -5 gives -6, while no tasks or a lowest id of 0 or more gives
     * TASK_ID_NEW - 1.
     */
    protected int generateNewTaskId() {
        // find the lowest task id for the local tasks
        TimeDoctorTask lastTask = createQb()
                .orderAsc(TimeDoctorTaskDao.Properties.DbId)
                .limit(1)
                .unique();
        if (lastTask == null || lastTask.getDbId() >= 0) {
            return ModelConstants.TASK_ID_NEW - 1;
        } else {
            return lastTask.getDbId() - 1;
        }
    }

    /**
     * Generates weight for a new task, that places it at the top of the list.
     */
    protected float generateTaskWeightTop() {
        // find the top task
        TimeDoctorTask topTask = createQb()
                .where(conditionCurrentUser())
                .orderAsc(TimeDoctorTaskDao.Properties.Weight)
                .limit(1)
                .unique();
        // Having no tasks, or a top task with null weight, starts from WEIGHT_BASE.
        if (topTask == null || topTask.getWeight() == null) {
            return ModelConstants.WEIGHT_BASE;
        }
        float topWeight = topTask.getWeight();
        // -1 marks a task with no custom position. The smallest weight is the top, so the new task
        // goes one WEIGHT_STEP above it; for example, a top weight w gives w - WEIGHT_STEP.
        if (topWeight == -1) {
            return ModelConstants.WEIGHT_BASE;
        } else {
            return topWeight - ModelConstants.WEIGHT_STEP;
        }
    }

    /**
     * Generates weight for new task, that places it at the bottom of the list
     */
    protected float generateTaskWeightBottom() {
        // find the bottom task
        TimeDoctorTask bottomTask = createQb()
                .where(conditionCurrentUser())
                .orderDesc(TimeDoctorTaskDao.Properties.Weight)
                .limit(1)
                .unique();
        if (bottomTask == null || bottomTask.getWeight() == null) {
            return ModelConstants.WEIGHT_BASE;
        }
        float bottomWeight = bottomTask.getWeight();
        // The largest weight is the bottom, so a bottom weight w gives w + WEIGHT_STEP; when even
        // the largest is -1, every task is unplaced and WEIGHT_BASE is used.
        if (bottomWeight == -1) {
            return ModelConstants.WEIGHT_BASE;
        } else {
            return bottomWeight + ModelConstants.WEIGHT_STEP;
        }
    }

    /**
     * Rearranges tasks with weight == -1 to not interfere with custom sorting
     */
    protected void normalizeTaskWeights() {

        // when no weight is set, means normal alphabetical order
        List<TimeDoctorTask> tasks = createQb()
                .where(
                        conditionCurrentUser(),
                        conditionActive(),
                        conditionWeight(-1)
                )
                .orderAsc(TimeDoctorTaskDao.Properties.Name).list();

        if (tasks != null && !tasks.isEmpty()) {
            // make sure all these modified tasks to be uploaded
            Date currentTime = UserModel.instance().getActualCompanyTime();

            // place them in alphabetical order after the current bottom task
            float weight = generateTaskWeightBottom();
            for (TimeDoctorTask task : tasks) {
                task.setWeight(weight);
                // A ModifiedAt later than SynchronizedAt makes the task match
                // conditionNeedsUploading.
                task.setModifiedAt(currentTime);
                weight += ModelConstants.WEIGHT_STEP;
                // Updates go straight through the DAO and so join any transaction the caller has
                // open, such as the download transaction.
                getDaoSession().getTimeDoctorTaskDao().update(task);
            }
        }
    }

    /**
     * Creates new Task entity and inserts it into the database
     */
    protected TimeDoctorTask createTask(String taskName, Integer projectId, Integer folderId) {
        // A null name is refused; an empty or blank name is accepted here.
        if (taskName == null) {
            mLog.error("Cannot create new task with no name.");
            return null;
        }
        TimeDoctorTask task = new TimeDoctorTask();
        Date currentDate = UserModel.instance().getActualCompanyTime();
        // The local id is swapped for the server id when an upload reply maps it.
        task.setDbId(generateNewTaskId());
        task.setCreatedAt(currentDate);
        task.setModifiedAt(currentDate);
        task.setUserId(UserModel.instance().getActualUserId());
        task.setProjectId(projectId);
        task.setFolderId(folderId);
        task.setName(taskName);
        task.setIsActive(true);
        task.setUuid(UUID.randomUUID().toString());
        // New tasks start at the top of the user's list.
        task.setWeight(generateTaskWeightTop());
        // SynchronizedAt is left unset, so the IS NULL branch of conditionNeedsUploading marks the
        // task for upload.
        getDaoSession().insert(task);
        return task;
    }

    /**
     * Only active tasks that are not integrated are moved. The inbox also takes tasks that have
     * no category tag.
     */
    public void moveTasksBetweenFolders(Integer fromFolderId, final Integer toFolderId) {
        // the inbox also collects tasks without any category
        boolean insertUncategorized = (fromFolderId == ModelConstants.FOLDER_ID_INBOX);
        // fetchTasks adds the current-user condition and returns null when logged out, in which
        // case nothing moves.
        final List<TimeDoctorTask> tasks = fetchTasks(
                createQb().and(conditionActive(), conditionNotIntegrated(),
                        conditionCategory(fromFolderId, insertUncategorized)));
        if (tasks != null && !tasks.isEmpty()) {
            // All moves run in one transaction.
            getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (TimeDoctorTask task : tasks) {
                        // ModifiedAt is left as is, so the move alone does not mark the task for
                        // upload.
                        task.setFolderId(toFolderId);
                        getDaoSession().getTimeDoctorTaskDao().update(task);
                    }
                }
            });
        }
    }

    public void moveTasksBetweenProjects(Integer fromProjectId, final Integer toProjectId) {
        // Same rules as the folder move: active, non-integrated tasks of the current user only.
        final List<TimeDoctorTask> tasks = fetchTasks(
                createQb().and(conditionActive(), conditionNotIntegrated(),
                        conditionProject(fromProjectId)));
        if (tasks != null && !tasks.isEmpty()) {
            getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (TimeDoctorTask task : tasks) {
                        task.setProjectId(toProjectId);
                        getDaoSession().getTimeDoctorTaskDao().update(task);
                    }
                }
            });
        }
    }

    /**
     * Each selection kind ANDs its condition onto the active-tasks condition. When excludeCompleted
     * is true, tasks tagged Complete are excluded.
     */
    protected WhereCondition conditionForSelection(TaskSelection selection, boolean excludeCompleted) {
        // Every selection starts from active tasks, and each selection check below narrows it
        // further on its own.
        WhereCondition conditionForTasks = conditionActive();
        if (selection.isFolderSelection()) {
            // Selecting the inbox also matches tasks with no category tag.
            boolean insertUncategorized = (selection.getSelectionId() == ModelConstants.FOLDER_ID_INBOX);
            conditionForTasks = createQb().and(conditionForTasks, conditionNotIntegrated(),
                    conditionCategory(selection.getSelectionId(), insertUncategorized));
        }
        if (selection.isIntegrationSelection()) {
            // Matches tasks whose tags contain apps= followed by the selection key.
            conditionForTasks = createQb().and(
                    conditionForTasks,
                    conditionIntegrated(selection.getSelectionKey()));
        }
        if (selection.isProjectSelection()) {
            conditionForTasks = createQb().and(
                    conditionForTasks,
                    conditionProject(selection.getSelectionId()));
            // Permanent-only narrows the project's tasks further to non-integrated tasks in the
            // permanent category, without uncategorized ones.
            if (selection.isPermanentOnlySelection()) {
                conditionForTasks = createQb().and(
                        conditionForTasks,
                        conditionNotIntegrated(),
                        conditionCategory(ModelConstants.FOLDER_ID_PERMANENT, false));
            }
        }
        if (excludeCompleted) {
            conditionForTasks = createQb().and(conditionForTasks, conditionNotComplete());
        }

        return conditionForTasks;
    }

    /***************************************** QUERY CONDITIONS **************************************/

    protected WhereCondition conditionActive() {
        // Under SQL three-valued logic a NULL TAGS value matches neither this condition nor
        // conditionInactive.
        return new WhereCondition.StringCondition("TAGS LIKE '%Active%'");
    }

    protected WhereCondition conditionInactive() {
        return new WhereCondition.StringCondition("TAGS NOT LIKE '%Active%'");
    }

    protected WhereCondition conditionComplete() {
        return new WhereCondition.StringCondition("TAGS LIKE '%Complete%'");
    }

    protected WhereCondition conditionNotComplete() {
        return new WhereCondition.StringCondition("TAGS NOT LIKE '%Complete%'");
    }

    protected WhereCondition conditionIntegrated(String taskKey) {
        // Single quotes are doubled for the SQL literal, and String.valueOf turns a null key into
        // the text "null".
        return new WhereCondition.StringCondition(
                "TAGS LIKE '%apps=" + String.valueOf(taskKey).replace("'", "''") + "%'");
    }

    /**
     * For category 3 the tags "x,category=3" and "category=3,x" both match, while "category=30,x"
     * matches neither pattern, because each needs the string end or a comma right after the id.
     */
    protected WhereCondition conditionCategory(int categoryId, boolean insertUncategorized) {
        // category tag is the last tag
        WhereCondition singularCategoryCondition = new WhereCondition.StringCondition(
                "TAGS LIKE '%category=" + categoryId + "'"
        );
        // category tag is followed by other tags
        WhereCondition firstCategoryCondition = new WhereCondition.StringCondition(
                "TAGS LIKE '%category=" + categoryId + ",%'"
        );
        WhereCondition categoryCondition = createQb().or(singularCategoryCondition, firstCategoryCondition);
        // tasks with no category at all
        WhereCondition uncategorizedCondition = new WhereCondition.StringCondition(
                "TAGS NOT LIKE '%category=%'");
        // The uncategorized branch is ORed in only when asked for, as with inbox selections.
        return insertUncategorized ? createQb().or(categoryCondition, uncategorizedCondition) : categoryCondition;
    }

    protected WhereCondition conditionUser(Integer userDbId) {
        return TimeDoctorTaskDao.Properties.UserId.eq(userDbId);
    }

    protected WhereCondition conditionNameIs(String taskName) {
        return ModelHelper.conditionNameIs(taskName);
    }

    protected WhereCondition conditionNameLike(String taskNameContains) {
        // Quotes are doubled for the SQL literal; a null argument throws here because no
        // String.valueOf is applied.
        return new WhereCondition.StringCondition("NAME LIKE '%" + taskNameContains.replace("'", "''") + "%'");
    }

    protected WhereCondition conditionProject(Integer projectId) {
        return TimeDoctorTaskDao.Properties.ProjectId.eq(projectId);
    }

    protected WhereCondition conditionWeight(float weight) {
        return TimeDoctorTaskDao.Properties.Weight.eq(weight);
    }

    protected WhereCondition conditionUuid(String uuid) {
        return new WhereCondition.StringCondition(
                "TAGS LIKE '%uuid=" + String.valueOf(uuid).replace("'", "''") + "%'"
        );
    }

    protected WhereCondition conditionNeedsUploading() {
        // Pending means modified after the last sync, or never synchronized at all.
        WhereCondition c1 = new WhereCondition.StringCondition("MODIFIED_AT > SYNCHRONIZED_AT");
        WhereCondition c2 = TimeDoctorTaskDao.Properties.SynchronizedAt.isNull();
        return createQb().or(c1, c2);
    }

    protected WhereCondition conditionNotIntegrated() {
        // A task counts as not integrated when it has the apps=TD tag or no apps tag at all.
        WhereCondition c1 = new WhereCondition.StringCondition(
                "TAGS LIKE '%apps=TD%'");
        WhereCondition c2 = new WhereCondition.StringCondition(
                "TAGS NOT LIKE '%apps=%'");
        return createQb().or(c1, c2);
    }


    protected WhereCondition conditionCurrentUser() {
        // The user id is read on each call, so conditions follow whoever is logged in when they
        // are built.
        return TimeDoctorTaskDao.Properties.UserId.eq(UserModel.instance().getActualUserId());
    }

    protected WhereCondition conditionUpload() {
        // Uploads cover only the current user's pending tasks that are not integrated.
        return createQb().and(conditionCurrentUser(), conditionNeedsUploading(),
                conditionNotIntegrated());
    }

    @Override
    protected QueryBuilder<TimeDoctorTask> createQb() {
        // Returns a fresh builder on each call; the and and or calls on it are used here only to
        // combine conditions.
        return getDaoSession().getTimeDoctorTaskDao().queryBuilder();
    }
}
