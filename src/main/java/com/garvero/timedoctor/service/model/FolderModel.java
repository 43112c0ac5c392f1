/*
 * Keeps the current user's task folders in the local greenDAO store. It queries, adds, renames,
 * reorders and soft-deletes them, and runs edit sessions over them. Every query goes through
 * fetchFolders or countFolders, which limit rows to the logged-in user; fetchFolders also sorts by
 * weight. Each mutating method stamps modifiedAt with company time, writes the row, then notifies
 * listeners and syncs unless skipSync is set. An edit session is createLocalCopiesForEditing
 * followed by restoreLocalCopies to revert or deleteLocalCopies to keep the edits, and
 * deleteFolder only flags a folder whose tasks handleTasksInDeletedEntities deals with later.
 */
package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolder;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolderDao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolderModel extends FolderModelBase implements EditableCategoryModel
{
    /**
     * Shared instance: instance() creates it on the first call, and init() only forces that
     * creation early.
     */
    private static FolderModel mInstance;

    public static FolderModel instance()
    {
        if (mInstance == null)
            mInstance = new FolderModel();

        return mInstance;
    }

    public static void init()
    {
        instance();
    }

    /**
     * Starts from the user's non-deleted, named, non-copy folders and narrows them by the flags.
     * excludePredefined wins over excludePermanent, so (true, true) applies only the
     * non-predefined filter. When no user is logged in the result is null, coming from
     * fetchFolders.
     */
    public List<TimeDoctorFolder> getActiveFolders(boolean excludePredefined, boolean excludePermanent)
    {
        WhereCondition condition = createQb()
                        .and(conditionNotDeleted(),
                                conditionNameIsNotEmpty(),
                                conditionIsNotLocalCopy());

        // In permanent-only mode either exclude flag leaves nothing to show, so an empty list is
        // returned without running a query.
        if (UserModel.instance().isOnlyAllowingPermanentTasks())
        {
            // User is only allowed to work on Permanent Tasks - so only they are shown
            if (excludePredefined || excludePermanent)
                return new ArrayList<>();
            else
                condition = createQb().and(condition, conditionIsPermanent());
        }
        else
        {
            if (excludePredefined)
                condition = createQb().and(condition, conditionIsNonPredefined());
            else if (excludePermanent)
                condition = createQb().and(condition, conditionIsNonPermanent());
        }

        return fetchFolders(condition);
    }

    @Override
    public List<TimeDoctorCategory> getEntitiesForEditing()
    {
        return new ArrayList<>(getFoldersForEditing());
    }

    /**
     * Predefined folders are excluded, so in permanent-only mode this always returns an empty
     * list.
     */
    public List<TimeDoctorFolder> getFoldersForEditing()
    {
        return getActiveFolders(true, false);
    }

    public String getFolderDisplayNameByDbId(Integer folderId)
    {
        if (folderId == null)
            return null;

        TimeDoctorFolder folder = findFolderWithDbId(folderId);
        if (folder == null)
            return null;

        return folder.getDisplayName();
    }

    @Override
    public boolean hasEntityWithName(String name)
    {
        return hasFolderWithName(name);
    }

    /**
     * Local copies are not excluded, so during an edit session a copy row with the name also
     * matches. A logged-out user gets false, because countFolders then returns 0.
     */
    public boolean hasFolderWithName(String name)
    {
        return countFolders(createQb().and(conditionNameIs(name), conditionNotDeleted()))
                > 0;
    }

    /**
     * includeDeleted lets the add path find a soft-deleted folder to restore. Local copies are left
     * out; unique() assumes at most one other folder per name for this user.
     */
    public TimeDoctorFolder getFolderWithName(String name, boolean includeDeleted)
    {
        WhereCondition condition;
        if (includeDeleted)
            condition = createQb().and(conditionCurrentUser(), conditionNameIs(name), conditionIsNotLocalCopy());
        else
            condition = createQb().and(conditionCurrentUser(), conditionNameIs(name), conditionIsNotLocalCopy(), conditionNotDeleted());

        // greenDAO's unique() returns null when no row matches and throws when more than one does.
        return createQb()
                .where(condition)
                .unique();
    }

    /**
     * A null condition counts all of the user's rows; otherwise the condition is ANDed with the
     * current-user condition.
     */
    protected long countFolders(WhereCondition condition)
    {
        if (!UserModel.instance().isLoggedIn())
            return 0;

        QueryBuilder<TimeDoctorFolder> qb = (condition != null)
                ? createQb().where(conditionCurrentUser(), condition)
                : createQb().where(conditionCurrentUser());

        return qb.count();
    }

    /**
     * The result is sorted by ascending weight, which is the order swapFoldersWeight changes. When
     * no user is logged in this returns null rather than an empty list.
     */
    protected List<TimeDoctorFolder> fetchFolders(WhereCondition condition)
    {
        if (!UserModel.instance().isLoggedIn())
            return null;

        QueryBuilder<TimeDoctorFolder> qb = (condition != null)
                ? createQb().where(conditionCurrentUser(), condition)
                : createQb().where(conditionCurrentUser());

        qb.orderAsc(TimeDoctorFolderDao.Properties.Weight);

        return qb.list();
    }

    /**
     * Last step of the mutating methods: with skipSync set, the local change stays unsynced until
     * a later sync.
     */
    protected void syncWithServer(boolean skipSync)
    {
        if (skipSync)
            return;

        syncWithServer();
    }

    @Override
    public TimeDoctorCategory findEntityWithDbId(Integer dbId)
    {
        return findFolderWithDbId(dbId);
    }

    @Override
    public TimeDoctorCategory addNewEntity(String name, boolean createLocalCopy, boolean updateFolderList, boolean skipSync)
    {
        return addNewFolder(name, createLocalCopy, updateFolderList, skipSync);
    }

    /**
     * The lookup includes deleted rows, so a soft-deleted folder with that name is revived instead
     * of a duplicate being created. createLocalCopy only affects a newly created folder.
     */
    public TimeDoctorFolder addNewFolder(String name, boolean createLocalCopy, boolean updateFolderList, boolean skipSync)
    {
        TimeDoctorFolder folder = getFolderWithName(name, true);
        if (folder == null)
        {
            folder = createNewFolder(name, generateNewFolderId(), 0, generateNewFolderWeight(), createLocalCopy);
            mLog.info("Created new folder with id: " + folder.getDbId() + " and weight: " + folder.getWeight());
        }
        else
        {
            Date nowIsh = UserModel.instance().getActualCompanyTime();
            folder.setModifiedAt(nowIsh);
            folder.setNotDeleted(true);
            // The weight comes from the same generator a new folder uses, so a revived folder is
            // placed like a new one rather than at its old position.
            folder.setWeight(generateNewFolderWeight());
            getDaoSession().update(folder);

            mLog.info("Restored previously deleted folder with id: " + folder.getDbId() + " and weight: " + folder.getWeight());
        }

        TestingManager.reportAnalyticEvent("Added new folder");
        // Listeners are notified before the sync, so they see the local change even when syncing
        // is skipped.
        notifyListenersAboutFolderUpdates(updateFolderList);

        syncWithServer(skipSync);
        return folder;
    }

    @Override
    public void swapEntities(TimeDoctorCategory f1, TimeDoctorCategory f2, boolean updateFolderList, boolean skipSync)
    {
        if (!(f1 instanceof TimeDoctorFolder) || !(f2 instanceof TimeDoctorFolder))
            return;

        swapFoldersWeight((TimeDoctorFolder) f1, (TimeDoctorFolder) f2, updateFolderList, skipSync);
    }

    /**
     * Exchanging weights swaps the folders' places in the weight-sorted list. If f1 is at 5000 and
     * f2 at 10000, f1 ends at 10000 and f2 at 5000. f1's weight is saved first because it is
     * overwritten before f2 is set, and both get the same modifiedAt.
     */
    public void swapFoldersWeight(TimeDoctorFolder f1, TimeDoctorFolder f2, boolean updateFolderList, boolean skipSync)
    {
        float weight = f1.getWeight();
        Date nowIsh = UserModel.instance().getActualCompanyTime();

        f1.setWeight(f2.getWeight());
        f1.setModifiedAt(nowIsh);
        f2.setWeight(weight);
        f2.setModifiedAt(nowIsh);
        getDaoSession().update(f1);
        getDaoSession().update(f2);

        TestingManager.reportAnalyticEvent("Rearranged Folders");
        notifyListenersAboutFolderUpdates(updateFolderList);
        syncWithServer(skipSync);
    }

    @Override
    public void renameEntity(TimeDoctorCategory entity, String name, boolean updateFolderList, boolean skipSync)
    {
        if (!(entity instanceof TimeDoctorFolder))
            return;

        renameFolder((TimeDoctorFolder) entity, name, updateFolderList, skipSync);
    }

    public void renameFolder(TimeDoctorFolder folder, String name, boolean updateFolderList, boolean skipSync)
    {
        folder.setName(name);
        Date nowIsh = UserModel.instance().getActualCompanyTime();
        folder.setModifiedAt(nowIsh);
        getDaoSession().update(folder);

        TestingManager.reportAnalyticEvent("Renamed Folder");
        notifyListenersAboutFolderUpdates(updateFolderList);
        syncWithServer(skipSync);
    }

    @Override
    public void deleteEntity(TimeDoctorCategory folder, boolean deleteFolderOnly, boolean updateFolderList, boolean skipSync)
    {
        if (!(folder instanceof TimeDoctorFolder))
            return;

        deleteFolder((TimeDoctorFolder) folder, deleteFolderOnly, updateFolderList, skipSync);
    }

    /**
     * Soft delete: the row stays, flagged as deleted, so getFolderWithName(name, true) can revive
     * it. deleteFolderOnly is stored for handleTasksInDeletedEntities, which reads it to decide
     * whether tasks move to the inbox before clearing.
     */
    public void deleteFolder(TimeDoctorFolder folder, boolean deleteFolderOnly, boolean updateFolderList, boolean skipSync)
    {
        folder.setNotDeleted(false);
        folder.setModifiedAt(UserModel.instance().getActualCompanyTime());
        folder.setDeleteFolderOnly(deleteFolderOnly);
        getDaoSession().update(folder);

        notifyListenersAboutFolderUpdates(updateFolderList);
        syncWithServer(skipSync);
    }

    /**
     * Snapshot for an edit session. Every non-predefined folder, deleted ones included, gets a copy
     * inserted in one transaction next to the original, so that a revert keeps them all.
     */
    @Override
    public void createLocalCopiesForEditing()
    {
        List<TimeDoctorFolder> folders = fetchFolders(createQb().and(conditionIsNonPredefined(), conditionIsNotLocalCopy()));
        List<TimeDoctorFolder> copies = new ArrayList<>();
        for (TimeDoctorFolder folder : folders)
        {
            copies.add(TimeDoctorFolder.createFolderLocalCopy(folder));
        }

        getDaoSession().getTimeDoctorFolderDao().insertInTx(copies);
    }

    @Override
    public void restoreLocalCopies(boolean updateFolderList)
    {
        // Only the non-predefined folders are restored
        List<TimeDoctorFolder> folders = fetchFolders(conditionIsNonPredefined());
        List<TimeDoctorFolder> invalidFolders = new ArrayList<>();
        // Copies lose their flag and become the folders again, and every other non-predefined row,
        // edited original or not, is deleted, which reverts the session. A null isLocalCopy counts
        // as an original.
        for (TimeDoctorFolder folder : folders)
        {
            if (folder.getIsLocalCopy() != null && folder.getIsLocalCopy())
            {
                folder.setIsLocalCopy(false);
                getDaoSession().update(folder);
            }
            else
            {
                invalidFolders.add(folder);
            }
        }

        // Deletion waits until the loop is done, so all originals are removed in one transaction.
        getDaoSession().getTimeDoctorFolderDao().deleteInTx(invalidFolders);

        notifyListenersAboutFolderUpdates(updateFolderList);
    }

    @Override
    public void deleteLocalCopies(boolean skipSync)
    {
        // Keeps the edits by dropping the snapshot rows.
        List<TimeDoctorFolder> folders = fetchFolders(conditionIsLocalCopy());
        getDaoSession().getTimeDoctorFolderDao().deleteInTx(folders);

        syncWithServer(skipSync);
    }

    @Override
    public void handleTasksInDeletedEntities()
    {
        // Deleted folders whose deleteFolderOnly is null are skipped. The flag is set back to null
        // after handling, so each deletion is acted on once.
        List<TimeDoctorFolder> folders = fetchFolders(conditionDeleted());
        for (TimeDoctorFolder folder : folders)
        {
            if (folder.getDeleteFolderOnly() != null)
            {
                // When true, the tasks are moved to the inbox before clearAllTasks runs on the
                // folder selection. When false, clearAllTasks runs with the tasks still in the
                // folder.
                if (folder.getDeleteFolderOnly())
                {
                    // Keep the tasks by moving them to the inbox first
                    TaskModel.instance().moveTasksBetweenFolders(folder.getDbId(), ModelConstants.FOLDER_ID_INBOX);

                    TaskSelection selection = new TaskSelection(TaskSelection.SelectionType.FOLDER, folder.getDbId(), null);
                    TaskModel.instance().clearAllTasks(selection);
                }
                else
                {
                    TaskSelection selection = new TaskSelection(TaskSelection.SelectionType.FOLDER, folder.getDbId(), null);
                    TaskModel.instance().clearAllTasks(selection);
                }

                folder.setDeleteFolderOnly(null);
                getDaoSession().update(folder);
            }
        }
    }

    /**
     * After the base login handling, any copy rows still present are dropped without a server
     * sync.
     */
    @Override protected void onUserLogin(boolean firstTime)
    {
        super.onUserLogin(firstTime);
        deleteLocalCopies(true);
    }
}
