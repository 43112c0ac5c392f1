/*
 * Keeps the local project table in step with the server and answers project queries for the
 * logged-in user. A sync runs as a SyncChain over upload_projects and get_projects:
 * getApiMethodParameters builds each request from the database, and syncChainReceivedData routes
 * each reply to a handler that changes rows inside a DAO transaction. Upload replies move locally
 * numbered projects to server ids and broadcast PROJECT_ID_CHANGED; download replies insert or
 * update rows, fill the name cache and broadcast PROJECTS_UPDATED. Login broadcasts clear the name
 * cache, and each query this class runs is narrowed to the current user's rows.
 */
package com.garvero.timedoctor.service.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProject;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProjectDao;
import com.garvero.timedoctor.service.model.syncchain.SyncChain;
import com.garvero.timedoctor.service.model.syncchain.SyncChainProvider;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.DateTimeHelper;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ProjectModelBase extends BaseModel<TimeDoctorProject> implements SyncChainProvider {

    /**
     * Local broadcast action sent after a download changed or added at least one project; it
     * carries no extras.
     */
    public static final String PROJECTS_UPDATED = "com.garvero.timedoctor.model.PROJECTS_UPDATED";
    /**
     * Local broadcast action sent once for each project whose id an upload reply remapped; the old
     * and new ids travel as Integer extras under the two keys below.
     */
    public static final String PROJECT_ID_CHANGED = "com.garvero.timedoctor.model.PROJECT_ID_CHANGED";
    public static final String PROJECT_ID_OLD = "com.garvero.timedoctor.model.PROJECT_ID_OLD";
    public static final String PROJECT_ID_NEW = "com.garvero.timedoctor.model.PROJECT_ID_NEW";


    /**
     * Maps a project's server id (DbId) to its name; filled from every downloaded entry and
     * cleared on login, not on logout.
     */
    protected ConcurrentSkipListMap<Integer, String> mProjectNameCache = new ConcurrentSkipListMap<>();

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // USER_WILL_LOGOUT is routed to onUserLogin as well, so the name cache is cleared both
            // before a logout and on the next login; the first-time extra defaults to false when
            // absent.
            switch (action) {
                case UserModel.USER_LOGGED_IN:
                case UserModel.USER_WILL_LOGOUT:
                    onUserLogin(intent.getBooleanExtra(UserModel.USER_LOGGED_IN_FIRST_TIME, false));
                    break;
                case UserModel.USER_LOGGED_OUT:
                    onUserLogout();
                    break;
            }
        }
    };

    protected ProjectModelBase() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_LOGGED_OUT);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        intentFilter.addAction(UserModel.USER_WILL_LOGOUT);
        // Registering in the constructor means the model hears login and logout broadcasts from
        // the moment it is created.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).
                registerReceiver(broadcastReceiver, intentFilter);
    }


    // MARK: - Protected

    @Override
    protected void syncWithServerPerformer() {
        // synchronisation should be done only for logged in user
        if (!UserModel.instance().isLoggedIn()) {
            // Closes the sync at once through syncChainFinished with status 0 and a null payload,
            // without sending any request.
            syncChainFinished(0, null);
            return;
        }

        // Start the synchronisation chain with two requests: upload_projects and get_projects
        new SyncChain("SyncProjects", this, "upload_projects", "get_projects").start();
    }

    /**
     * Called for each method name the chain was started with; upload_projects is listed before
     * get_projects, so local ids can be remapped before downloaded entries are matched by DbId.
     * Any other name gets null.
     */
    @Override
    public HashMap<String, String> getApiMethodParameters(String apiMethod) {
        if (apiMethod.equals("get_projects")) {
            return getGetProjectsParameters();
        } else if (apiMethod.equals("upload_projects")) {
            return getUploadProjectsParameters();
        }
        return null;
    }

    /**
     * Sends the newest SynchronizedAt among the current user's projects; SQLite puts NULLs last in
     * descending order, so any stamped row wins over unstamped ones. With no projects, or only
     * unstamped ones, the timestamp sent is an empty string.
     */
    public HashMap<String, String> getGetProjectsParameters() {
        // check last synchronization timestamp
        TimeDoctorProject project = createQb().where(conditionCurrentUser()).
                orderDesc(TimeDoctorProjectDao.Properties.SynchronizedAt).limit(1).unique();

        HashMap<String, String> outResult = new HashMap<>();

        // specify the synchronization timestamp
        String timestamp = "";
        if (project != null && project.getSynchronizedAt() != null) {
            timestamp = WebClientUtils.dateToApiFormatString(project.getSynchronizedAt(), false);
        }

        mLog.info("Last project synchronization timestamp is: " + timestamp);
        outResult.put("timestamp", timestamp);

        return outResult;
    }

    /**
     * Returns null rather than an empty map when nothing is pending; otherwise every pending
     * project writes its fields into one shared map under its own index, 0 for the first, 1 for
     * the second, and so on.
     */
    public HashMap<String, String> getUploadProjectsParameters() {
        // find list of all local projects
        List<TimeDoctorProject> projects = createQb().where(conditionUpload()).list();

        mLog.info("Found " + projects.size() + " projects to upload");

        // check non empty list
        if (projects.size() > 0) {
            HashMap<String, String> outResult = new HashMap<>();
            int projectIndex = 0;

            // for each project add continuous api request parameters
            for (TimeDoctorProject project : projects) {
                project.populateToApiParameters(outResult, projectIndex);
                projectIndex += 1;
            }
            mLog.info("Prepared the following project upload parameters: " + outResult);
            return outResult;
        }
        return null;
    }

    /**
     * Both handlers return CHAIN_STATUS_CONTINUE on every path, so no reply stops the chain here.
     */
    @Override
    public int syncChainReceivedData(HashMap<String, String> dict, String apiMethod) {
        if (apiMethod.equals("get_projects")) {
            return acceptProjectDownloadResults(dict);
        } else if (apiMethod.equals("upload_projects")) {
            return acceptProjectUploadResults(dict);
        }
        // Unknown API methods are still reported with the same result as handled ones.
        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    /**
     * Reads reply entries from index 0 upward until the first index with no project_id key, so a
     * gap in the numbering ends the loop. Each entry updates the current user's non-local-copy
     * project with that DbId, or inserts a new one when none exists.
     */
    protected int acceptProjectDownloadResults(final HashMap<String, String> responseDict) {
        // protect the synchronization model by opening synced section
        getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // iterate the project responses
                int index = 0;
                boolean didSyncData = false;

                while (true) {
                    // check if project id exists at given index
                    String projectIdNum = responseDict.get(WebClientUtils.responseDictKey("project_id", index));

                    // check if the given index exists
                    if (projectIdNum == null)
                        break;

                    // find the existing project
                    TimeDoctorProject project = findProjectWithDbId(Integer.parseInt(projectIdNum));

                    // A failure while applying one entry is logged and skipped, and the loop goes
                    // on to the next index.
                    try {
                        // update existing object
                        if (project != null) {
                            // Only a true result from populateWithApiResponse counts as a change;
                            // otherwise the row, including its SynchronizedAt, stays as it was.
                            if (project.populateWithApiResponse(responseDict, index, UserModel.instance().getActualUserId())) {
                                // With laterDate picking the later of the last sync time and
                                // ModifiedAt, MODIFIED_AT > SYNCHRONIZED_AT no longer holds, so
                                // the row is not uploaded again: modified 10:05 with last sync
                                // 10:00 gives 10:05, which is not later than itself.
                                project.setSynchronizedAt(DateTimeHelper.laterDate(mLastSyncTimestamp, project.getModifiedAt()));
                                getDaoSession().update(project);
                                mLog.info("Existing project entity has been updated.");
                                didSyncData = true;
                            }
                        } else {
                            project = TimeDoctorProject.projectFromApiResponseAtIndex(responseDict, index, UserModel.instance().getActualUserId());
                            project.setSynchronizedAt(DateTimeHelper.laterDate(mLastSyncTimestamp, project.getModifiedAt()));
                            getDaoSession().insert(project);
                            mLog.info("New project entity has been created.");
                            didSyncData = true;
                        }

                        // The cache is refreshed for every entry that got this far, whether or not
                        // the row changed.
                        mProjectNameCache.put(project.getDbId(), project.getName());

                    } catch (Exception exc) {
                        mLog.error("Failed to process the project entity: wrong data received from the server.");
                    }
                    index++;
                }
                // index equals the number of entries found, including any that failed.
                mLog.info("Downloaded and processed " + index + " projects from the server");

                // notify about the project updates
                if (didSyncData)
                    notifyListenersAboutProjectUpdates(false);
            }
        });

        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    protected int acceptProjectUploadResults(final HashMap<String, String> responseDict) {
        // A null or empty reply is accepted without opening a transaction.
        if (responseDict == null || responseDict.size() == 0)
            return ModelConstants.CHAIN_STATUS_CONTINUE;

        getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                mLog.info("Processing the following project id mapping: " + responseDict.toString());
                // iterate our uploaded dictionary and try to recognize them in response
                Pattern pattern = Pattern.compile("map\\[(.*)\\]");
                // Keys shaped map[old id] carry the new id as their value; for example map[17]
                // with value 812 moves the project with DbId 17 to 812. All other keys are
                // ignored.
                for (String key: responseDict.keySet()) {
                    // check if this is a mapping
                    Matcher matcher = pattern.matcher(key);
                    if (!matcher.find())
                        continue;

                    // A non-numeric id is logged, and only that key is skipped.
                    try{
                        // load the ids
                        Integer oldDbId = Integer.parseInt(matcher.group(1));
                        Integer newDbId = Integer.parseInt(responseDict.get(key));

                        // load the project with old id
                        TimeDoctorProject project = findProjectWithDbId(oldDbId);

                        // Only the current user's non-local-copy projects are found, so a mapping
                        // for any other id changes nothing.
                        if (project != null) {
                            // update with new dbId
                            project.setDbId(newDbId);
                            // Stamped the same way as downloaded rows, so the remapped project is
                            // not queued for upload again.
                            project.setSynchronizedAt(DateTimeHelper.laterDate(mLastSyncTimestamp, project.getModifiedAt()));
                            getDaoSession().update(project);

                            mLog.info("Updated project id from " + oldDbId + " to " + newDbId);
                            // Sent once per remapped project, while the transaction is still open.
                            notifyListenersAboutProjectIdChange(oldDbId, newDbId);
                        }
                    } catch (NumberFormatException error) {
                        mLog.error("Error parsing project id mapping for key " + key + ", exception: " + error.getMessage());
                    }
                }
            }
        });

        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    protected void notifyListenersAboutProjectIdChange(Integer oldDbId, Integer newDbId) {
        Intent intent = new Intent(PROJECT_ID_CHANGED);
        intent.putExtra(PROJECT_ID_OLD, oldDbId);
        intent.putExtra(PROJECT_ID_NEW, newDbId);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    /**
     * A delayed call sends nothing; the download path always passes false.
     */
    protected void notifyListenersAboutProjectUpdates(boolean isDelayed) {
        if (isDelayed) {
            return;
        }

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(
                new Intent(PROJECTS_UPDATED));
    }

    protected void onUserLogin(boolean firstTime) {
        mProjectNameCache.clear();
    }

    protected void onUserLogout() {
        // Only logs a warning; a running or pending sync is not cancelled here.
        if (mIsSyncing || mHasPendingSyncRequest) {
            mLog.warn("Project Model was syncing the data during the logout.");
        }

        // The name cache is not cleared here; it is cleared on log in.
    }


    // MARK: - Public

    public boolean hasProjectsToUpload() {
        // True when the current user has any project modified after its last sync or never synced.
        return createQb().where(conditionUpload()).count() > 0;
    }

    /**
     * Matches server ids only: local copies are excluded, and a null id returns null without a
     * query.
     */
    public TimeDoctorProject findProjectWithDbId(Integer dbId) {
        if (dbId == null) {
            return null;
        }

        return createQb().where(conditionCurrentUser(), TimeDoctorProjectDao.Properties.DbId.eq(dbId),
                TimeDoctorProjectDao.Properties.IsLocalCopy.eq(false)).unique();
    }

    /**
     * Looks up by the local row key Id, unlike findProjectWithDbId, and local copies are included.
     */
    public TimeDoctorProject findProjectWithId(Long id) {
        if (id == null) {
            return null;
        }

        return createQb().where(conditionCurrentUser(), TimeDoctorProjectDao.Properties.Id.eq(id)).unique();
    }

    /**
     * Local ids count down from PROJECT_ID_NEW - 1: if the current user's lowest DbId is already
     * below PROJECT_ID_NEW the next id is one lower, otherwise PROJECT_ID_NEW - 1. Writing
     * PROJECT_ID_NEW as P, the first call gives P - 1 and, once that row is inserted, the next
     * gives P - 2. Nothing is stored here, so two calls before an insert return the same id.
     */
    protected int generateNewProjectId() {
        // find the project with the lowest db id
        TimeDoctorProject project = createQb().where(conditionCurrentUser())
                .orderAsc(TimeDoctorProjectDao.Properties.DbId).limit(1).unique();

        // check if it already carries a locally generated id
        if (project != null && project.getDbId() < ModelConstants.PROJECT_ID_NEW) {
            return project.getDbId() - 1;
        }

        return ModelConstants.PROJECT_ID_NEW - 1;
    }

    /**
     * Inserts the row at once, stamped with the current company time and user id, so later queries
     * such as generateNewProjectId see it right away.
     */
    protected TimeDoctorProject createNewProject(String name, Integer projectId, Boolean isLocalCopy) {
        TimeDoctorProject project = new TimeDoctorProject(null,
                projectId,
                false,
                UserModel.instance().getActualCompanyTime(),
                name,
                "",
                null,
                UserModel.instance().getActualUserId(),
                isLocalCopy);
        getDaoSession().insert(project);
        return project;
    }


    // MARK: - Project filter Conditions

    protected WhereCondition conditionCurrentUser() {
        // Reads the user id when called, so a condition built before a user switch keeps the
        // earlier id.
        return conditionUser(UserModel.instance().getActualUserId());
    }

    protected WhereCondition conditionDeleted() {
        return TimeDoctorProjectDao.Properties.Deleted.eq(true);
    }

    protected WhereCondition conditionIsLocalCopy() {
        return TimeDoctorProjectDao.Properties.IsLocalCopy.eq(true);
    }

    protected WhereCondition conditionIsNotLocalCopy() {
        return TimeDoctorProjectDao.Properties.IsLocalCopy.eq(false);
    }

    /**
     * % and _ in the name are escaped, so they match only themselves. SQLite matches ASCII letters
     * case-insensitively.
     */
    protected WhereCondition conditionNameIs(String name) {
        // bound as a parameter so that quotes in the name cannot alter the query
        return ModelHelper.conditionNameIs(String.valueOf(name));
    }

    /**
     * Names that are NULL or made only of spaces are excluded; TRIM without arguments strips
     * spaces only.
     */
    protected WhereCondition conditionNameIsNotEmpty() {
        return new WhereCondition.StringCondition("NAME IS NOT NULL AND TRIM(NAME) != ''");
    }

    protected WhereCondition conditionNeedsUploading() {
        // A comparison with a NULL SYNCHRONIZED_AT is never true in SQL, so never-synced rows need
        // the separate isNull branch. Example: modified 10:05 and synced 10:00 matches; synced
        // 10:05 does not.
        WhereCondition modified = new WhereCondition.StringCondition("MODIFIED_AT > SYNCHRONIZED_AT");
        WhereCondition neverSynchronized = TimeDoctorProjectDao.Properties.SynchronizedAt.isNull();
        // createQb() only combines the two conditions here; that builder is never run.
        return createQb().or(modified, neverSynchronized);
    }

    protected WhereCondition conditionNotDeleted() {
        return TimeDoctorProjectDao.Properties.Deleted.eq(0);
    }

    protected WhereCondition conditionNotHidden() {
        // LIKE in SQLite ignores ASCII case, so 'hidden' is caught too; rows with NULL OPTIONS do
        // not match, because NOT LIKE on NULL is not true.
        return new WhereCondition.StringCondition("OPTIONS NOT LIKE '%Hidden%'");
    }

    protected WhereCondition conditionUpload() {
        return createQb().and(conditionCurrentUser(), conditionNeedsUploading());
    }

    protected WhereCondition conditionNotIntegrated() {
        // Keeps projects whose OPTIONS contains app=TD or no app= entry at all; any other app=
        // value is excluded, and so is NULL OPTIONS.
        WhereCondition tdIntegrated = new WhereCondition.StringCondition("OPTIONS LIKE '%app=TD%'");
        WhereCondition notIntegrated = new WhereCondition.StringCondition("OPTIONS NOT LIKE '%app=%'");
        return createQb().or(tdIntegrated, notIntegrated);
    }

    protected WhereCondition conditionUser(Integer userId) {
        return TimeDoctorProjectDao.Properties.UserId.eq(userId);
    }

    @Override
    protected QueryBuilder<TimeDoctorProject> createQb() {
        // A fresh builder on each call, so conditions and queries built from it share no state.
        return BaseModel.getDaoSession().getTimeDoctorProjectDao().queryBuilder();
    }
}
