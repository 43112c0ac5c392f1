/*
 * Holds the current user's folders in the local database and keeps them in step with the server. A
 * sync first uploads folders that were never synced or were modified since their last sync, then
 * downloads changes since the newest synchronizedAt; upload replies map local ids to server ids,
 * and download replies update or insert folders. Each reply is applied in one database
 * transaction, and listeners hear of changes through local broadcasts. The where-conditions scope
 * queries to the current user and to local copies, deleted, permanent or predefined folders.
 */
package com.garvero.timedoctor.service.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolder;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolderDao;
import com.garvero.timedoctor.service.model.syncchain.SyncChain;
import com.garvero.timedoctor.service.model.syncchain.SyncChainProvider;
import com.garvero.timedoctor.service.webclient.WebClientConstants;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.DateTimeHelper;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the current user's folders in the local database in step with the server through an
 * upload-then-download sync chain, as ProjectModelBase does for projects.
 */
class FolderModelBase extends BaseModel<TimeDoctorFolder> implements SyncChainProvider {

    /**
     * Sent after downloaded data changed the local folders.
     */
    public static final String FOLDERS_UPDATED = "com.garvero.timedoctor.model.FOLDERS_UPDATED";
    /**
     * Sent once per folder whose local id was replaced by a server id, with the old and new ids as
     * int extras under the two keys below.
     */
    public static final String FOLDER_ID_CHANGED = "com.garvero.timedoctor.model.FOLDER_ID_CHANGED";
    public static final String FOLDER_ID_OLD = "com.garvero.timedoctor.model.FOLDER_ID_OLD";
    public static final String FOLDER_ID_NEW = "com.garvero.timedoctor.model.FOLDER_ID_NEW";

    /**
     * Only login and logout are handled; any other action is ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case UserModel.USER_LOGGED_IN:
                    onUserLogin(intent.getBooleanExtra(UserModel.USER_LOGGED_IN_FIRST_TIME, false));
                    break;
                case UserModel.USER_LOGGED_OUT:
                    onUserLogout();
                    break;
            }
        }
    };

    /**
     * The receiver is registered for the life of the model; nothing here unregisters it.
     */
    protected FolderModelBase() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_LOGGED_OUT);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).
                registerReceiver(broadcastReceiver, intentFilter);
    }


    // MARK: - Protected

    @Override
    protected void syncWithServerPerformer() {
        // Without a logged-in user the chain is reported finished at once, without contacting the
        // server.
        if (!UserModel.instance().isLoggedIn()) {
            syncChainFinished(0, null);
            return;
        }

        // Upload is listed before download, so local ids are mapped to server ids before
        // downloaded folders are matched by server id.
        new SyncChain("SyncFolders", this, WebClientConstants.API_UPLOAD_FOLDERS, WebClientConstants.API_GET_FOLDERS).start();
    }

    @Override
    public HashMap<String, String> getApiMethodParameters(String apiMethod) {
        // Download asks only for changes after the newest synchronizedAt among the user's folders;
        // with no folder, or none synced yet, the timestamp is sent empty.
        if (apiMethod.equals(WebClientConstants.API_GET_FOLDERS)) {
            TimeDoctorFolder folder = createQb().where(conditionCurrentUser()).
                    orderDesc(TimeDoctorFolderDao.Properties.SynchronizedAt).limit(1).unique();
            HashMap<String, String> outResult = new HashMap<>();
            outResult.put("timestamp", folder != null && folder.getSynchronizedAt() != null ?
                    WebClientUtils.dateToApiFormatString(folder.getSynchronizedAt(), false) : "");
            return outResult;
        } else if (apiMethod.equals(WebClientConstants.API_UPLOAD_FOLDERS)) {
            // Each folder fills its own indexed keys in the one map, so index 0, 1, 2 keep their
            // parameters apart.
            List<TimeDoctorFolder> folders = createQb().where(conditionUpload()).list();
            mLog.info("Found " + folders.size() + " folders to upload");
            if (folders.size() > 0) {
                HashMap<String, String> outResult = new HashMap<>();
                for (int index = 0; index < folders.size(); index++) {
                    folders.get(index).populateToApiParameters(outResult, index);
                }
                return outResult;
            }
        }
        // Null is returned for an upload with no pending folders and for any other method.
        return null;
    }

    @Override
    public int syncChainReceivedData(HashMap<String, String> dict, String apiMethod) {
        if (apiMethod.equals(WebClientConstants.API_GET_FOLDERS)) {
            return acceptFolderDownloadResults(dict);
        } else if (apiMethod.equals(WebClientConstants.API_UPLOAD_FOLDERS)) {
            return acceptFolderUploadResults(dict);
        }
        // Replies for any other method let the chain continue.
        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    protected int acceptFolderDownloadResults(final HashMap<String, String> responseDict) {
        getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                boolean didSyncData = false;
                // Entries come as indexed keys; the loop reads index 0, 1, 2 and so on until the
                // category_id key for an index is missing.
                int userId = UserModel.instance().getActualUserId();

                while (true) {
                    String folderIdNum = responseDict.get(WebClientUtils.responseDictKey("category_id", index));
                    if (folderIdNum == null)
                        break;

                    // A bad entry is logged and skipped, and the loop goes on to the next index
                    // instead of aborting the transaction.
                    try {
                        TimeDoctorFolder folder = findFolderWithDbId(Integer.parseInt(folderIdNum));
                        if (folder != null) {
                            // An existing folder is written back only when populateWithApiResponse
                            // reports a change.
                            if (folder.populateWithApiResponse(responseDict, index, userId)) {
                                // Taking the later of the two keeps MODIFIED_AT from exceeding
                                // SYNCHRONIZED_AT, so the folder is not picked up for upload
                                // again. Example: mLastSyncTimestamp 10:00 and modifiedAt 10:05
                                // give 10:05.
                                folder.setSynchronizedAt(DateTimeHelper.laterDate(mLastSyncTimestamp, folder.getModifiedAt()));
                                getDaoSession().update(folder);
                                didSyncData = true;
                            }
                        } else {
                            folder = TimeDoctorFolder.folderFromApiResponseAtIndex(responseDict, index, userId);
                            folder.setSynchronizedAt(DateTimeHelper.laterDate(mLastSyncTimestamp, folder.getModifiedAt()));
                            getDaoSession().insert(folder);
                            didSyncData = true;
                        }
                    } catch (Exception exc) {
                        mLog.error("Failed to process the folder entity: wrong data received from the server.");
                    }
                    index++;
                }
                // index equals the number of entries read, including any that failed.
                mLog.info("Downloaded and processed " + index + " folders from the server");

                // One FOLDERS_UPDATED broadcast covers the whole batch, and none is sent when
                // nothing changed.
                if (didSyncData)
                    notifyListenersAboutFolderUpdates(false);
            }
        });

        // Download always lets the chain continue, even when some entries failed.
        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    protected int acceptFolderUploadResults(final HashMap<String, String> responseDict) {
        // An empty or missing upload reply changes nothing.
        if (responseDict == null || responseDict.size() == 0)
            return ModelConstants.CHAIN_STATUS_CONTINUE;

        getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // Keys of the form map[old] hold the new id as their value; e.g. key map[12] with
                // value 57 moves folder 12 to id 57. Other keys are skipped.
                Pattern pattern = Pattern.compile("map\\[(.*)\\]");
                for (String key : responseDict.keySet()) {
                    Matcher matcher = pattern.matcher(key);
                    if (!matcher.find())
                        continue;

                    try {
                        Integer oldDbId = Integer.parseInt(matcher.group(1));
                        Integer newDbId = Integer.parseInt(responseDict.get(key));
                        TimeDoctorFolder folder = findFolderWithDbId(oldDbId);
                        if (folder != null) {
                            folder.setDbId(newDbId);
                            folder.setSynchronizedAt(DateTimeHelper.laterDate(mLastSyncTimestamp, folder.getModifiedAt()));
                            getDaoSession().update(folder);
                            // Listeners are told only when the id really changed; a mapping to the
                            // same id just marks the folder synced.
                            if (!oldDbId.equals(newDbId))
                                notifyListenersAboutFolderIdChange(oldDbId, newDbId);
                        }
                    } catch (NumberFormatException error) {
                        // A bad number skips only this mapping; the others still apply.
                        mLog.error("Error parsing folder id mapping for key " + key + ", exception: " + error.getMessage());
                    }
                }
            }
        });

        return ModelConstants.CHAIN_STATUS_CONTINUE;
    }

    protected void notifyListenersAboutFolderIdChange(Integer oldDbId, Integer newDbId) {
        Intent intent = new Intent(FOLDER_ID_CHANGED);
        // The ids go in as int extras, so receivers must read them with getIntExtra.
        intent.putExtra(FOLDER_ID_OLD, oldDbId.intValue());
        intent.putExtra(FOLDER_ID_NEW, newDbId.intValue());
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    /**
     * A delayed update sends no broadcast at all.
     */
    protected void notifyListenersAboutFolderUpdates(boolean isDelayed) {
        if (isDelayed) {
            return;
        }

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(
                new Intent(FOLDERS_UPDATED));
    }

    protected void onUserLogin(boolean firstTime) {
    }

    protected void onUserLogout() {
        // Logout does not stop a running or queued sync here; it is only logged.
        if (mIsSyncing || mHasPendingSyncRequest) {
            mLog.warn("Folder Model was syncing the data during the logout.");
        }
    }


    // MARK: - Public

    public boolean hasFoldersToUpload() {
        // True when at least one folder matches the same upload condition the sync uses.
        return createQb().where(conditionUpload()).count() > 0;
    }

    /**
     * Local copies share the db id of their original and are left out; deleted folders are not.
     */
    public TimeDoctorFolder findFolderWithDbId(Integer dbId) {
        if (dbId == null) {
            return null;
        }

        // Matches deleted and non-deleted folders of the current user alike; unique expects at
        // most one matching row.
        return createQb().where(conditionCurrentUser(), TimeDoctorFolderDao.Properties.DbId.eq(dbId),
                conditionIsNotLocalCopy()).unique();
    }

    /**
     * Local ids count down from -101, as project ids do.
     */
    protected int generateNewFolderId() {
        // Takes the user's smallest db id. Example: with FOLDER_ID_NEW as N and a smallest id of N
        // - 3, the new id is N - 4; while no id is below N, it is N - 1.
        TimeDoctorFolder folder = createQb().where(conditionCurrentUser())
                .orderAsc(TimeDoctorFolderDao.Properties.DbId).limit(1).unique();

        if (folder != null && folder.getDbId() < ModelConstants.FOLDER_ID_NEW) {
            return folder.getDbId() - 1;
        }

        return ModelConstants.FOLDER_ID_NEW - 1;
    }

    /**
     * Places a new folder below the current user's others.
     */
    protected float generateNewFolderWeight() {
        // Folders without a weight are ignored. Example: a top weight w gives w + WEIGHT_STEP;
        // with no weighted folder the result is WEIGHT_BASE.
        TimeDoctorFolder folder = createQb().where(conditionCurrentUser(), TimeDoctorFolderDao.Properties.Weight.isNotNull())
                .orderDesc(TimeDoctorFolderDao.Properties.Weight).limit(1).unique();

        if (folder == null) {
            return ModelConstants.WEIGHT_BASE;
        }
        return folder.getWeight() + ModelConstants.WEIGHT_STEP;
    }

    protected TimeDoctorFolder createNewFolder(String name, int folderId, int type, float weight, boolean isLocalCopy) {
        TimeDoctorFolder folder = new TimeDoctorFolder(null,
                folderId,
                true,
                UserModel.instance().getActualCompanyTime(),
                name,
                null,
                type,
                UserModel.instance().getActualUserId(),
                weight,
                isLocalCopy,
                null);
        // Inserted at once, and greenDAO sets the row key on the returned object.
        getDaoSession().insert(folder);
        return folder;
    }


    // MARK: - Folder filter Conditions

    protected WhereCondition conditionCurrentUser() {
        // The user id is read on each call, so queries follow a change of user.
        return TimeDoctorFolderDao.Properties.UserId.eq(UserModel.instance().getActualUserId());
    }

    protected WhereCondition conditionNotDeleted() {
        return TimeDoctorFolderDao.Properties.NotDeleted.eq(true);
    }

    protected WhereCondition conditionDeleted() {
        return TimeDoctorFolderDao.Properties.NotDeleted.eq(false);
    }

    protected WhereCondition conditionNameIs(String name) {
        // String.valueOf turns a null name into the text null rather than passing null on.
        return ModelHelper.conditionNameIs(String.valueOf(name));
    }

    protected WhereCondition conditionNameIsNotEmpty() {
        // Raw SQL on the NAME column; a name of only spaces counts as empty.
        return new WhereCondition.StringCondition("NAME IS NOT NULL AND TRIM(NAME) != ''");
    }

    protected WhereCondition conditionIsLocalCopy() {
        return TimeDoctorFolderDao.Properties.IsLocalCopy.eq(true);
    }

    protected WhereCondition conditionIsNotLocalCopy() {
        // Rows whose IsLocalCopy was never set count as originals.
        return createQb().or(TimeDoctorFolderDao.Properties.IsLocalCopy.eq(false),
                TimeDoctorFolderDao.Properties.IsLocalCopy.isNull());
    }

    protected WhereCondition conditionIsPermanent() {
        return TimeDoctorFolderDao.Properties.DbId.eq(ModelConstants.FOLDER_ID_PERMANENT);
    }

    protected WhereCondition conditionIsNonPermanent() {
        return TimeDoctorFolderDao.Properties.DbId.notEq(ModelConstants.FOLDER_ID_PERMANENT);
    }

    protected WhereCondition conditionIsNonPredefined() {
        // Leaves out the inbox, high priority, low priority and permanent folders.
        return TimeDoctorFolderDao.Properties.DbId.notIn(ModelConstants.FOLDER_ID_INBOX, ModelConstants.FOLDER_ID_HIGH_PRIORITY,
                ModelConstants.FOLDER_ID_LOW_PRIORITY, ModelConstants.FOLDER_ID_PERMANENT);
    }

    protected WhereCondition conditionUpload() {
        // In SQL a comparison with a null column is never true, which is why never-synced folders
        // are matched by the separate isNull condition.
        WhereCondition modified = new WhereCondition.StringCondition("MODIFIED_AT > SYNCHRONIZED_AT");
        WhereCondition neverSynchronized = TimeDoctorFolderDao.Properties.SynchronizedAt.isNull();
        return createQb().and(conditionCurrentUser(), conditionIsNotLocalCopy(), createQb().or(modified, neverSynchronized));
    }

    @Override
    protected QueryBuilder<TimeDoctorFolder> createQb() {
        // Each call returns a new builder, so conditions from one query never leak into the next.
        return BaseModel.getDaoSession().getTimeDoctorFolderDao().queryBuilder();
    }
}
