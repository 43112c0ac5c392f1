/*
 * Keeps the local database of team members for the logged-in account in step with the server and
 * with the user's own tracking. A sync makes the get_team and get_team_status calls. The first
 * inserts or updates team user rows and deletes rows the reply no longer lists. The second
 * attaches or refreshes each user's status, broadcasts TEAM_UPDATED and starts avatar downloads. A
 * separate local-only row for the logged-in user is created at login, its status is rewritten on
 * every task change, and every query is limited to rows whose parent user is the current account.
 */
package com.garvero.timedoctor.service.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUser;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUserDao;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUserStatus;
import com.garvero.timedoctor.service.model.syncchain.SyncChain;
import com.garvero.timedoctor.service.model.syncchain.SyncChainProvider;
import com.garvero.timedoctor.service.webclient.ImageDownloader;
import com.garvero.timedoctor.service.webclient.WebClientUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* Sync methods: get_team and get_team_status */

public class TeamModelBase extends BaseModel<TimeDoctorTeamUser> implements SyncChainProvider {

    /**
     * Local broadcast action sent after team statuses from the server are stored; it carries no
     * extras.
     */
    public static final String TEAM_UPDATED = "com.garvero.timedoctor.model.TEAM_UPDATED";
    /**
     * Local broadcast action sent after one member's avatar download succeeds; the member's dbId
     * travels under TEAM_USER_ID.
     */
    public static final String TEAM_USER_PHOTO_UPDATED = "com.garvero.timedoctor.model.TEAM_USER_PHOTO_UPDATED";

    /**
     * Intent extra key holding the int dbId of the member whose avatar changed.
     */
    public static final String TEAM_USER_ID = "com.garvero.timedoctor.model.TEAM_USER_ID";

    /**
     * Receives only the two actions added to the filter in the constructor, so no other action
     * reaches the switch.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case UserModel.USER_LOGGED_IN: {
                    // create a local team user for the logged in user if it is missing
                    TimeDoctorTeamUser localTeamUser = findTeamUserWithDbId(UserModel.instance().getActualUserId(), true);
                    // The lookup uses local=true, so a server-synced row with the same dbId does
                    // not count; only a missing local-only row triggers the insert, and later
                    // logins add nothing.
                    if (localTeamUser == null) {
                        localTeamUser = TimeDoctorTeamUser.localTeamUserPlaceholder(UserModel.instance().getActualUserId(),
                                                                                    UserModel.instance().getActualUserId(),
                                                                                    UserModel.instance().getCurrentActiveUser().getName(),
                                                                                    UserModel.instance().getCurrentActiveUser().getAvatarUrl());
                        // The status is inserted before the user so it already has its database
                        // key when it is linked, and the user row is inserted last carrying that
                        // link.
                        TimeDoctorTeamUserStatus localTeamUserStatus = TimeDoctorTeamUserStatus.teamUserStatusPlaceholder(UserModel.instance().getActualUserId());
                        getDaoSession().insert(localTeamUserStatus);
                        localTeamUser.setTimeDoctorTeamUserStatus(localTeamUserStatus);
                        getDaoSession().insert(localTeamUser);
                    }
                    break;
                }
                case TimeTrackingModel.TASK_CHANGED: {
                    // update statuses immediately
                    int taskDbId = intent.getIntExtra(TimeTrackingModel.TASK_ID, 0);
                    // A missing extra reads as 0. Only the idle work mode marks the user offline;
                    // anything else, including 0, marks them online.
                    int workMode = intent.getIntExtra(TimeTrackingModel.TASK_MODE, 0);

                    // A missing TASK_ID extra reads as 0; when no task matches, the status gets
                    // taskId 0 and a null task name.
                    TimeDoctorTask currentTask = TaskModel.instance().findTaskWithDbId(taskDbId);

                    // Only the local-only row is changed here; server-synced rows get their status
                    // from get_team_status.
                    TimeDoctorTeamUser currentTeamUser = findTeamUserWithDbId(UserModel.instance().getActualUserId(), true);
                    TimeDoctorTeamUserStatus currentTeamUserStatus = null;
                    if (currentTeamUser != null) {
                        currentTeamUserStatus = currentTeamUser.getTimeDoctorTeamUserStatus();
                    }

                    // Nothing is written when the local row or its status is absent, for example
                    // before the login handler has created it.
                    if (currentTeamUserStatus != null) {
                        // Takes the end time of the current account's tracking entry with the
                        // latest end time, or null when there is none.
                        currentTeamUserStatus.setLastWorkedOn(TimeTrackingModel.instance().getLaskTrackedTaskEndTime());
                        currentTeamUserStatus.setStatus((workMode == ModelConstants.WORK_MODE_IDLE)? ModelConstants.TEAM_STATUS_OFFLINE : ModelConstants.TEAM_STATUS_ONLINE);
                        currentTeamUserStatus.setTaskId(taskDbId);
                        currentTeamUserStatus.setTaskName((currentTask != null)? currentTask.getName() : null);
                        getDaoSession().update(currentTeamUserStatus);
                    }

                    break;
                }
            }
        }
    };

    /**
     * Registering here makes the login and task-change handling active as soon as the model is
     * constructed, before any sync runs.
     */
    protected TeamModelBase() {
        super();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        intentFilter.addAction(TimeTrackingModel.TASK_CHANGED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void syncWithServerPerformer() {
        // Without a logged-in account there is no parent user to filter by, so the chain is
        // reported finished at once with 0 and null data instead of calling the server.
        if (!UserModel.instance().isLoggedIn()) {
            syncChainFinished(0, null);
            return;
        }
        // Statuses are applied only to user rows that already exist, so the rows stored from
        // get_team must be in place before get_team_status data is handled.
        new SyncChain("SyncTeam", this, "get_team", "get_team_status").start();
    }

    /* Sync chain protocol compliance */

    @Override
    public HashMap<String, String> getApiMethodParameters(String method) {
        // Neither call sends extra parameters; every method name gets an empty map.
        return new HashMap<>();
    }

    @Override
    public int syncChainReceivedData(HashMap<String, String> responseData, String apiMethod) {
        // Method names are compared case-insensitively; any other name is ignored and the chain
        // still continues.
        if (apiMethod.equalsIgnoreCase("get_team")) {
            acceptTeamUsers(responseData);
        }
        if (apiMethod.equalsIgnoreCase("get_team_status")){
            acceptTeamUsersStatuses(responseData);
            notifyListenersAboutTeamUpdates();

            // start downloading avatars
            for (TimeDoctorTeamUser teamUser : getTeam()) {
                // getTeam() returns only server rows of the current account, so the local-only row
                // gets no download; each download runs on the shared AsyncTask pool.
                TeamUserAvatarDownloader teamUserAvatarDownloader = new TeamUserAvatarDownloader(teamUser);
                teamUserAvatarDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    /* Callbacks */

    protected void acceptTeamUsers(final HashMap<String, String> responseData) {
        // The whole reply, purge included, runs in one transaction, so the inserts, updates and
        // deletes commit together.
        getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> teamIds = new ArrayList<>();

                TimeDoctorTeamUser teamUser;
                // Entries are keyed by field name and index; the loop walks 0, 1, 2 and so on
                // until the first index with no user_id. For example, a reply with keys for
                // indexes 0 and 1 processes two entries and stops at 2, and a gap in the indexes
                // ends the walk early.
                for (int index = 0; true; index++) {
                    if (responseData.get(WebClientUtils.responseDictKey("user_id", index)) != null) {
                        // Looks up the server row (local=false), so the local-only placeholder
                        // with the same dbId is never overwritten.
                        teamUser = findTeamUserWithDbId(Integer.parseInt(responseData.get(WebClientUtils.responseDictKey("user_id", index))), false);

                        try {
                            if (teamUser != null) {
                                boolean populated = teamUser.populateWithApiResponse(responseData, index, UserModel.instance().getActualUserId());
                                // An existing row that populateWithApiResponse leaves unchanged is
                                // not written, but it is still counted as active below.
                                if (populated) {
                                    getDaoSession().update(teamUser);
                                    mLog.info("Existing team user entity has been updated.");
                                }
                            } else {
                                teamUser = TimeDoctorTeamUser.teamUserFromApiResponseAtIndex(responseData, index, UserModel.instance().getActualUserId());
                                getDaoSession().insert(teamUser);
                                mLog.info("New team user entity has been created.");
                            }

                            // Only entries processed without an exception reach this point, so an
                            // entry that throws is left out of teamIds and the purge treats it as
                            // inactive.
                            if (teamUser != null) {
                                teamIds.add(teamUser.getDbId());
                            }
                        } catch (Exception e) {
                            mLog.error("Failed to process the team user entity: wrong data received from the server.");
                        }
                    } else {
                        break;
                    }
                }

                // Any stored server row whose dbId was not in this reply is deleted along with its
                // status; an empty reply removes every server row of the current account.
                purgeInactiveTeamRecordsForUser(teamIds);
            }
        });
    }

    protected void acceptTeamUsersStatuses(final HashMap<String, String> responseData) {
        getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                TimeDoctorTeamUser teamUser;
                for (int index = 0; true; index++) {
                    if (responseData.get(WebClientUtils.responseDictKey("user_id", index)) != null) {
                        // Statuses for dbIds with no stored server row are ignored.
                        teamUser = findTeamUserWithDbId(Integer.parseInt(responseData.get(WebClientUtils.responseDictKey("user_id", index))), false);

                        if (teamUser != null) {
                            try {
                                // A user without a status gets a new status row, inserted first so
                                // it has a key, then linked, and the user row is updated to keep
                                // the link.
                                if (teamUser.getTimeDoctorTeamUserStatus() == null) {
                                    TimeDoctorTeamUserStatus teamUserStatus = TimeDoctorTeamUserStatus.teamUserStatusFromApiResponseAtIndex(responseData, index);
                                    getDaoSession().insert(teamUserStatus);
                                    teamUser.setTimeDoctorTeamUserStatus(teamUserStatus);
                                    getDaoSession().update(teamUser);
                                    mLog.info("New team user status entity has been created.");
                                } else {
                                    // Otherwise the existing status is updated in place and the
                                    // user row is not rewritten.
                                    teamUser.getTimeDoctorTeamUserStatus().populateWithApiResponse(responseData, index);
                                    getDaoSession().update(teamUser.getTimeDoctorTeamUserStatus());
                                    mLog.info("Existing team user status entity has been updated.");
                                }
                            } catch (Exception e) {
                                mLog.error("Failed to process the team user status entity: wrong data received from the server.");
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        });
    }

    /* Interface */

    public List<TimeDoctorTeamUser> getTeam() {
        return getTeam("", ModelConstants.ORDER_NATURAL);
    }

    /**
     * A null or empty filter returns all server rows; otherwise the name condition is ANDed with
     * the non-local one. The result is null when no one is logged in.
     */
    public List<TimeDoctorTeamUser> getTeam(String nameFilter, int sortingMode) {
        WhereCondition condition = conditionLocal(false);
        return fetchTeamUsers(((nameFilter != null) && !nameFilter.isEmpty())? createQb().and(condition, conditionNameLike(nameFilter)) : condition, sortingMode);
    }

    protected void notifyListenersAboutTeamUpdates() {
        Intent i = new Intent(TEAM_UPDATED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(i);
    }

    protected void notifyListenersAvatarUpdateForUser(TimeDoctorTeamUser dbUser) {
        Intent i = new Intent(TEAM_USER_PHOTO_UPDATED);
        // Carries the member's dbId so a receiver can tell which member changed.
        i.putExtra(TEAM_USER_ID, dbUser.getDbId());
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(i);
    }

    /* Utils */

    @Override
    protected QueryBuilder<TimeDoctorTeamUser> createQb() {
        return getDaoSession().getTimeDoctorTeamUserDao().queryBuilder();
    }

    protected List<TimeDoctorTeamUser> fetchTeamUsers(WhereCondition condition) {
        return fetchTeamUsers(condition, ModelConstants.ORDER_NATURAL);
    }

    /**
     * ORDER_ASCENDING orders by name ascending, ORDER_DESCENDING by name descending, anything else leaves the order unchanged.
     */
    protected List<TimeDoctorTeamUser> fetchTeamUsers(WhereCondition condition, int sortingMode) {
        if (!UserModel.instance().isLoggedIn()) {
            return null;
        }
        // The current-account restriction always applies; a null condition leaves it as the only
        // filter.
        QueryBuilder<TimeDoctorTeamUser> teamUserQb = (condition != null)? createQb().where(conditionCurrentUser(), condition) : createQb().where(conditionCurrentUser());
        if (sortingMode == ModelConstants.ORDER_ASCENDING) {
            return teamUserQb
                    .orderAsc(TimeDoctorTeamUserDao.Properties.Name)
                    .list();
        } else if (sortingMode == ModelConstants.ORDER_DESCENDING) {
            return teamUserQb
                    .orderDesc(TimeDoctorTeamUserDao.Properties.Name)
                    .list();
        } else {
            return teamUserQb.list();
        }
    }

    /**
     * getTeam() returns only rows with IsLocalOnlyEntity false, so the login placeholder survives
     * every purge; each status is deleted before its user.
     */
    protected void purgeInactiveTeamRecordsForUser(ArrayList<Integer> activeTeamIds) {
        // get all team records for the current user and purge inactive
        List<TimeDoctorTeamUser> teamUsers = getTeam();
        for (TimeDoctorTeamUser tu : teamUsers) {
            if (!activeTeamIds.contains(tu.getDbId())) {
                // purge the status and the team user
                if (tu.getTimeDoctorTeamUserStatus() != null) {
                    getDaoSession().delete(tu.getTimeDoctorTeamUserStatus());
                }
                getDaoSession().delete(tu);
            }
        }
    }

    /**
     * The method searches for a team user by its DbId.
     */
    public TimeDoctorTeamUser findTeamUserWithDbId (Integer userId, boolean local) {
        if (userId == null) {
            return null;
        }
        // Matching on account, local flag and dbId lets the local placeholder and the server row
        // for one dbId exist side by side; the flag picks which one comes back, and no match gives
        // null.
        return createQb().where(conditionCurrentUser(), conditionLocal(local), TimeDoctorTeamUserDao.Properties.DbId.eq(userId)).unique();
    }

    /**
     * The method searches for a team user by its table ID.
     */
    public TimeDoctorTeamUser findTeamUserWithId (Long id) {
        if (id == null) {
            return null;
        }
        // Unlike the dbId lookup, this ignores the local flag and matches the table key within the
        // current account.
        return createQb().where(conditionCurrentUser(), TimeDoctorTeamUserDao.Properties.Id.eq(id)).unique();
    }

    /* SQL conditions and queries */

    protected WhereCondition conditionCurrentUser() {
        // Reads the actual user id each time the condition is built, so results follow whichever
        // account is active at query time.
        return TimeDoctorTeamUserDao.Properties.ParentUserDbId.eq(UserModel.instance().getActualUserId());
    }

    protected WhereCondition conditionLocal(boolean local) {
        return TimeDoctorTeamUserDao.Properties.IsLocalOnlyEntity.eq(local);
    }

    protected WhereCondition conditionNameLike(String nameFilter) {
        // Doubling single quotes keeps the filter inside the SQL string literal. For example,
        // O'Neil becomes NAME LIKE '%O''Neil%', which matches names containing it anywhere; % and
        // _ in the filter keep their wildcard meaning.
        String fixNameFilter = nameFilter.replace("'", "''");
        return new WhereCondition.StringCondition("NAME LIKE " + "'%" + fixNameFilter + "%'");
    }

    /**
     * Downloads a member's avatar from the member's stored URL, with the member as the receiver,
     * and saves the member when it is done.
     */
    private class TeamUserAvatarDownloader extends ImageDownloader {

        private TimeDoctorTeamUser getReceiverAsTeamUser() {
            // Returns null when the receiver is not a team user, including a null receiver.
            if (TimeDoctorTeamUser.class.isInstance(mImageDownloadReceiver)) {
                return (TimeDoctorTeamUser)mImageDownloadReceiver;
            } else {
                return null;
            }
        }

        public TeamUserAvatarDownloader(TimeDoctorTeamUser user) {
            super(user.getAvatarUrl(), user);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread after the background download; a failed
            // download writes nothing and sends no broadcast.
            if (mImageDownloadedOK) {
                mLog.info("Team user avatar has been downloaded.");
                // Saves the receiver entity, then announces the change by its dbId and copies the
                // database to external storage.
                BaseModel.getDaoSession().update(getReceiverAsTeamUser());
                notifyListenersAvatarUpdateForUser(getReceiverAsTeamUser());
                TestingManager.copyDbToExternalStorage();
            }
        }
    }
}
