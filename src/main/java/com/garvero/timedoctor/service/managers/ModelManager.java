/*
 * Coordinates the app's data models. The constructor registers a local broadcast receiver and then
 * initializes each model; after that, the receiver reacts to per-model sync start/stop events,
 * login and the app coming to the foreground. Every sync request first requires a logged-in user
 * who is not in offline mode, and a refused request broadcasts a not-allowed event instead. A
 * counter of in-flight model syncs merges many per-model events into one aggregate start broadcast
 * and one finish broadcast. The combined result of that batch becomes the last sync status.
 */
package com.garvero.timedoctor.service.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.BaseModel;
import com.garvero.timedoctor.service.model.CompanyModel;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TeamModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;

import org.slf4j.Logger;

public class ModelManager {

    /**
     * Actions broadcast by this manager: start and stop are sent once per aggregate batch rather
     * than once per model.
     */
    public static final String MODELS_STARTED_SYNCING = "com.garvero.timedoctor.backend.MODELS_STARTED_SYNCING";
    public static final String MODELS_STOPPED_SYNCING = "com.garvero.timedoctor.backend.MODELS_STOPPED_SYNCING";
    public static final String MODELS_SYNCING_NOT_ALLOWED = "com.garvero.timedoctor.backend.MODELS_SYNCING_NOT_ALLOWED";

    /**
     * Created by the first instance() call and reused after that.
     */
    private static ModelManager mInstance;
    /**
     * Number of models currently syncing: raised by each MODEL_STARTED_SYNC event and lowered by
     * each MODEL_STOPPED_SYNC event.
     */
    private int mSyncStatusCounter = 0;
    /**
     * AND of the results reported during the batch in progress; it is reset to true when the batch
     * ends.
     */
    private boolean mCurrentSyncStatusOk = true;
    /**
     * Result of the last finished batch; for example, results true, false, true give false.
     */
    private boolean mLastSyncStatusOk = true;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BaseModel.MODEL_STARTED_SYNC:
                    modelHasStartedSyncing();
                    break;
                case BaseModel.MODEL_STOPPED_SYNC:
                    // A stop event with no result extra counts as a successful sync.
                    modelHasStoppedSyncing(intent.getBooleanExtra(BaseModel.MODEL_SYNC_RESULT, true));
                    break;
                case UserModel.USER_LOGGED_IN:
                    // A login broadcast without a mode extra counts as a regular online login,
                    // which runs the baseline sync.
                    final int loginMode = intent.getIntExtra(UserModel.USER_LOGGED_IN_MODE, ModelConstants.LOGIN_MODE_ONLINE_REGULAR);
                    // The offline login modes skip the baseline sync
                    if (loginMode != ModelConstants.LOGIN_MODE_OFFLINE_INITIAL
                            && loginMode != ModelConstants.LOGIN_MODE_OFFLINE_REPEATED) {
                        performBaselineSync();
                    }
                    break;
                case TimeDoctorActivity.APPLICATION_WENT_FOREGROUND:
                    // Any single outdated model triggers the full baseline sync, which also syncs
                    // tracked time.
                    if (FolderModel.instance().dataIsOutdated()
                            || ProjectModel.instance().dataIsOutdated()
                            || TaskModel.instance().dataIsOutdated()) {
                        mLog.info("Data will now be synced on entering the foreground");
                        performBaselineSync();
                    }
                    break;
            }
        }
    };
    private Logger mLog;

    /**
     * Registration uses the application context through LocalBroadcastManager, so only broadcasts
     * sent within this process reach the receiver.
     */
    protected ModelManager() {
        mLog = LoggingManager.getLogger(this.getClass());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BaseModel.MODEL_STARTED_SYNC);
        intentFilter.addAction(BaseModel.MODEL_STOPPED_SYNC);
        intentFilter.addAction(TimeDoctorActivity.APPLICATION_WENT_FOREGROUND);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .registerReceiver(broadcastReceiver, intentFilter);
        initializeModels();
    }

    /**
     * Only forces creation of the singleton, which registers the receiver and initializes the
     * models.
     */
    public static void init() {
        instance();
    }

    public static ModelManager instance() {
        if (mInstance == null)
            mInstance = new ModelManager();
        return mInstance;
    }

    public boolean getLastSyncStatus() {
        return mLastSyncStatusOk;
    }

    public boolean getModelsAreSyncing() {
        return mSyncStatusCounter > 0;
    }

    public String getIntegrationToSync() {
        return TaskModel.instance().getIntegrationToSync();
    }

    public void setIntegrationToSync(String integration) {
        TaskModel.instance().setIntegrationToSync(integration);
    }

    protected void initializeModels() {
        CompanyModel.init();
        FolderModel.init();
        ProjectModel.init();
        TaskModel.init();
        TeamModel.init();
        TimeTrackingModel.init();
        UserModel.init();
    }

    /**
     * The login check runs first, so a logged-out user gets only that warning.
     */
    private boolean isAllowedToSync() {
        if (!UserModel.instance().isLoggedIn()) {
            mLog.warn("Sync attempt with no user logged in has just been prevented.");
            return false;
        }
        if (UserModel.instance().isInOfflineMode()) {
            mLog.warn("Sync attempt from the offline mode has just been prevented.");
            return false;
        }
        return true;
    }

    public void syncFoldersProjectsAndTasks() {
        if (!isAllowedToSync()) {
            notifyListenersAboutSyncNotAllowed();
            return;
        }
        // Each model's sync reports back through MODEL_STARTED_SYNC and MODEL_STOPPED_SYNC, which
        // feed the batch counter.
        TaskModel.instance().syncWithServer();
        ProjectModel.instance().syncWithServer();
        FolderModel.instance().syncWithServer();
    }

    public void syncTeam() {
        if (!isAllowedToSync()) {
            notifyListenersAboutSyncNotAllowed();
            return;
        }
        TeamModel.instance().syncWithServer();
    }

    public void syncTrackedTime() {
        if (!isAllowedToSync()) {
            notifyListenersAboutSyncNotAllowed();
            return;
        }
        TimeTrackingModel.instance().syncWithServer();
    }

    /**
     * Each of the two calls checks permission on its own, so a refused baseline sync broadcasts
     * MODELS_SYNCING_NOT_ALLOWED twice.
     */
    public void performBaselineSync() {
        syncFoldersProjectsAndTasks();
        syncTrackedTime();
    }

    private void modelHasStartedSyncing() {
        // Only the change from 0 to 1 notifies; three models starting one after another produce a
        // single start broadcast.
        boolean needToNotify = mSyncStatusCounter == 0;
        ++mSyncStatusCounter;
        if (needToNotify) {
            notifyListenersAboutSyncStart();
        }
    }

    private void modelHasStoppedSyncing(boolean result) {
        // The check is taken before the decrement, so only the stop that takes the counter from 1
        // to 0 closes the batch.
        boolean needToNotify = mSyncStatusCounter == 1;
        mCurrentSyncStatusOk &= result;
        --mSyncStatusCounter;
        if (needToNotify) {
            // The database copy happens before the status is published and listeners are told.
            TestingManager.copyDbToExternalStorage();
            // The status is updated before the finish broadcast, so listeners can read
            // getLastSyncStatus() when they receive it.
            mLastSyncStatusOk = mCurrentSyncStatusOk;
            mCurrentSyncStatusOk = true;
            notifyListenersAboutSyncFinish();
        }
    }

    protected void notifyListenersAboutSyncNotAllowed() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .sendBroadcast(new Intent(MODELS_SYNCING_NOT_ALLOWED));
    }

    protected void notifyListenersAboutSyncStart() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .sendBroadcast(new Intent(MODELS_STARTED_SYNCING));
    }

    /**
     * Sent once per batch, after the counter returns to zero.
     */
    protected void notifyListenersAboutSyncFinish() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .sendBroadcast(new Intent(MODELS_STOPPED_SYNCING));
    }
}
