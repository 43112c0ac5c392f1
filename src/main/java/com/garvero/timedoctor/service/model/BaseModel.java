/*
 * Gives entity models a shared database session, a sync lifecycle and cleanup on logout. A
 * subclass provides createQb for its entity table and syncWithServerPerformer to start its server
 * exchange. The sync chain then calls syncChainFinished, which clears the busy flag and broadcasts
 * the outcome. It may also wipe the table when fixing fails and replays a sync requested in the
 * meantime. All models share one static DaoSession whose database is named after the current
 * server.
 */
package com.garvero.timedoctor.service.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.managers.ServerManager;
import com.garvero.timedoctor.service.model.entities.DaoMaster;
import com.garvero.timedoctor.service.model.entities.DaoSession;
import com.garvero.timedoctor.service.model.migration.DatabaseOpenHelper;
import com.garvero.timedoctor.service.model.syncchain.SyncChainProvider;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * Provides functionality common to all application data containing entity models.
 */

public abstract class BaseModel<EntityType> implements SyncChainProvider {

    public static final String MODEL_STARTED_SYNC = "com.garvero.timedoctor.model.MODEL_STARTED_SYNC";
    public static final String MODEL_STOPPED_SYNC = "com.garvero.timedoctor.model.MODEL_STOPPED_SYNC";
    public static final String MODEL_SYNC_CLASS = "com.garvero.timedoctor.model.MODEL_SYNC_CLASS";
    public static final String MODEL_SYNC_RESULT = "com.garvero.timedoctor.model.MODEL_SYNC_RESULT";

    /**
     * Set when syncWithServer is called during a running sync; several such calls collapse into a
     * single rerun.
     */
    protected boolean mHasPendingSyncRequest = false;
    protected boolean mIsSyncing = false;
    protected int mLastSyncResult = 0;
    /**
     * Company time at the start of the last sync; null means no sync has started, which
     * dataIsOutdated treats as outdated.
     */
    protected Date mLastSyncTimestamp = null;
    protected Logger mLog;
    protected static DaoSession mDaoSession;

    /**
     * Each model instance registers its own logout receiver, so every constructed model deletes
     * all rows of its entity type when the logout broadcast arrives.
     */
    protected BaseModel() {
        // Initialize. Logger must be registered before anything.
        mLog = LoggingManager.getLogger(this.getClass());
        // Setup notifications receivers
        IntentFilter loggedOutFilter = new IntentFilter(UserModel.USER_LOGGED_OUT);
        BroadcastReceiver loggedOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case UserModel.USER_LOGGED_OUT:
                        clearAllData();
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(loggedOutReceiver, loggedOutFilter);
    }

    /**
     * Measures company time against the last sync start with a five-minute window: 299999 ms since
     * the last start counts as fresh, and 300000 ms counts as outdated. With no sync yet the data
     * is outdated; without a company time it counts as fresh.
     */
    public boolean dataIsOutdated() {
        boolean outdated = true;
        if (mLastSyncTimestamp == null) {
            return true;
        }
        Date currentTimestamp = UserModel.instance().getActualCompanyTime();
        if (null == currentTimestamp) {
            return false;
        }
        long diff = currentTimestamp.getTime() - mLastSyncTimestamp.getTime();
        mLog.info("No syncing for the past: " + diff + "ms.");
        long syncInterval = 5 * (60 * 1000); // Consider 5 minutes statute sync interval
        if (diff >= syncInterval) {
            outdated = true;
        } else {
            outdated = false;
        }
        return outdated;
    }

    public boolean isSyncing() {
        return mIsSyncing;
    }


    /* Data Access API */

    public static DaoSession getDaoSession() {
        // Created on first use for the current server's database; after a server change the old
        // session stays in use until recreateDaoSession runs.
        if (mDaoSession == null) {
            DatabaseOpenHelper helper = new DatabaseOpenHelper(TimeDoctorApplication.context(), ServerManager.instance().getCurrentServer(), null);
            DaoMaster master = new DaoMaster(helper.getWritableDatabase());
            mDaoSession = master.newSession();
        }
        return mDaoSession;
    }

    /**
     * Closes the open database before dropping the session, then reopens it for whichever server
     * is current now.
     */
    public static void recreateDaoSession() {
        if (BaseModel.mDaoSession != null) {
            BaseModel.mDaoSession.getDatabase().close();
            BaseModel.mDaoSession = null;
        }
        BaseModel.getDaoSession(); // Recreate the session
    }


    /* Server Interaction API */

    public void syncWithServer() {
        // A call made while syncing only records a pending request, which syncChainFinished
        // replays once.
        if (mIsSyncing) {
            mHasPendingSyncRequest = true;
            return;
        }
        // The timestamp is taken at the start rather than the finish, so dataIsOutdated measures
        // from when the last sync began.
        mLastSyncTimestamp = UserModel.instance().getActualCompanyTime(); // Timestamp of the moment when sync started
        mIsSyncing = true;
        this.notifyListenersAboutSyncStart();
        this.syncWithServerPerformer();
    }


    /* Sync Chain Provider interface */

    @Override
    public void syncChainFinished(int result, String resultString) {
        mLastSyncResult = result;
        mIsSyncing = false;
        // Only result 2 is reported to listeners as successful; every other value broadcasts a
        // failed stop.
        this.notifyListenersAboutSyncStop(result == 2);

        // If sync was terminated as a result of a failed validation by the server, try to fix invalid
        // records. If fixing fails, remove all data and sync again to re-create all records from server response.

        if (7 == result) {
            // The base tryFixingUpInvalidRecords always returns true, so this clearing branch runs
            // only in subclasses that override it.
            if (!tryFixingUpInvalidRecords(result, resultString)) {
                this.clearAllData();

                // Notify listeners so screens could potentially update themselves if they don't have invalid data in them.
                this.notifyListenersAboutDataUpdate();

                // Setting the pending flag makes the block below resync at once to refill the
                // emptied table.
                mHasPendingSyncRequest = true;
            }
        }

        // If there were other sync requests while this sync was running, run sync again.
        if (mHasPendingSyncRequest) {
            mHasPendingSyncRequest = false;
            this.syncWithServer();
        }
    }


    /* Base */

    private void clearAllData() {

        // Loads every row first, then deletes them one by one inside a single transaction; an
        // empty table skips the transaction.
        final List<EntityType> allEntities = createQb().list();
        if (allEntities.size() > 0) {

            final Runnable deleteAllRunnable = new Runnable() {
                @Override
                public void run() {
                    for (EntityType anEntity : allEntities) {
                        getDaoSession().delete(anEntity);
                    }
                }
            };

            getDaoSession().runInTx(deleteAllRunnable);
        }
    }

    /* Protected */

    protected abstract void syncWithServerPerformer();

    protected void notifyListenersAboutSyncStart() {
        Intent intent = new Intent(MODEL_STARTED_SYNC);
        intent.putExtra(MODEL_SYNC_CLASS, this.getClass().getCanonicalName());
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutSyncStop(boolean successful) {
        Intent intent = new Intent(MODEL_STOPPED_SYNC);
        intent.putExtra(MODEL_SYNC_CLASS, this.getClass().getCanonicalName());
        intent.putExtra(MODEL_SYNC_RESULT, successful);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutDataUpdate() {
        // To be overridden by subclasses
    }

    protected boolean tryFixingUpInvalidRecords(int result, String resultString) {
        boolean isFixed = true;

        // To be overridden by subclasses

        return isFixed;
    }

    protected abstract QueryBuilder<EntityType> createQb();

}
