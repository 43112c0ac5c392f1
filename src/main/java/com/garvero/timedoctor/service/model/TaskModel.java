/*
 * Public entry point for task queries and edits, kept as one lazily created instance. Queries join
 * the base model's conditions with createQb().and and run them through fetchTasks or countTasks.
 * Most edits set fields on the task, stamp ModifiedAt with the company time, write the row through
 * the task DAO, call notifyListenersAboutTaskUpdates with a delayed flag taken from the task's
 * permanence, then call syncWithServer. Removing tasks only marks them inactive; their rows stay
 * in the table.
 */
package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;
import java.util.List;

public class TaskModel extends TaskModelBase {

    private static TaskModel mInstance;

    /**
     * Created on the first call; init() does nothing beyond forcing that creation early.
     */
    public static TaskModel instance() {
        if (mInstance == null) {
            mInstance = new TaskModel();
        }
        return mInstance;
    }

    public static void init() {
        TaskModel.instance();
    }

    public List<TimeDoctorTask> getAllTasks(TaskSelection selection) {
        // excludeCompleted is passed as false, so completed tasks are included.
        WhereCondition condition = conditionForSelection(selection, false);
        return fetchTasks(condition);
    }

    /**
     * Ignores any selection and uses only the active and not-integrated conditions, plus
     * not-complete when excludeCompleted is true.
     */
    public List<TimeDoctorTask> getActiveTasks(boolean excludeCompleted) {
        WhereCondition condition;
        if (excludeCompleted) {
            condition = createQb().and(conditionActive(), conditionNotIntegrated(),
                    conditionNotComplete());
        } else {
            condition = createQb().and(conditionActive(), conditionNotIntegrated());
        }

        return fetchTasks(condition);
    }

    public List<TimeDoctorTask> getActiveTasks(TaskSelection selection, String filterTasks, int sortOrder,
            boolean excludeCompleted) {
        WhereCondition condition = conditionForSelection(selection, excludeCompleted);
        // A null or empty filter means no name filtering. The sort order applies either way.
        if (filterTasks != null && !filterTasks.isEmpty()) {
            condition = createQb().and(condition, conditionNameLike(filterTasks));
        }

        return fetchTasks(condition, sortOrder);
    }

    public boolean hasActiveTasks(TaskSelection selection, boolean excludeCompleted) {
        return countTasks(conditionForSelection(selection, excludeCompleted)) > 0;
    }

    /**
     * Unlike getActiveTasks, the name condition is added even when search is null or empty.
     */
    public boolean hasActiveTasks(TaskSelection selection, String search, boolean excludeCompleted) {
        return countTasks(
                createQb().and(conditionForSelection(selection, excludeCompleted), conditionNameLike(search)))
                > 0;
    }

    public List<TimeDoctorTask> getCompletedTasks() {
        WhereCondition condition = createQb().and(conditionActive(), conditionNotIntegrated(),
                conditionComplete());
        return fetchTasks(condition);
    }

    public List<TimeDoctorTask> getCompletedTasks(TaskSelection selection) {
        WhereCondition condition = createQb().and(conditionForSelection(selection,
              false), conditionComplete());
        return fetchTasks(condition);
    }

    public boolean hasCompletedTasks(TaskSelection selection) {
        return countTasks(createQb().and(conditionForSelection(selection, false), conditionComplete())) > 0;
    }

    public boolean hasPermanentTasks() {
        return countTasks(createQb().and(conditionActive(), conditionNotIntegrated(),
                conditionCategory(ModelConstants.FOLDER_ID_PERMANENT, false))) > 0;
    }

    public boolean hasTasksWithName(String name) {
        return countTasks(createQb().and(conditionActive(), conditionNameIs(name))) > 0;
    }

    public boolean hasTasksWithName(String name, Integer projectId) {
        // Also narrowed to the current user and the given project, and counted on the builder
        // directly rather than through countTasks.
        QueryBuilder<TimeDoctorTask> qb = createQb().where(conditionCurrentUser(),
                conditionProject(projectId), conditionNameIs(name), conditionActive());
        return qb.count() > 0;
    }

    public boolean hasMultipleTasksWithName(String name) {
        // True only when two or more active tasks share the name.
        return countTasks(createQb().and(conditionActive(), conditionNameIs(name))) > 1;
    }

    public TimeDoctorTask addNewTask(String name, Integer projectId, Integer folderId) {
        // check if a task with the given name and project exists
        TimeDoctorTask foundTask = findTaskWithName(name, projectId, TaskStatusFilter.TaskStatusFilterInactive);
        TimeDoctorTask task;

        if (foundTask != null) {
            activateTask(foundTask, name, folderId);
            task = foundTask;

        } else {
            task = createTask(name, projectId, folderId);
        }

        // Notification and sync run on both paths, since activateTask does neither on its own.
        notifyListenersAboutTaskUpdates(task.getIsPermanent());
        syncWithServer();

        TestingManager.reportAnalyticEvent("Created new task");

        return task;
    }

    public  void modifyTask(TimeDoctorTask task, String name, int projectId, int folderId) {
        if (task == null || name == null) {
            return;
        }

        // Trimming comes before the unchanged check, so ' Plan ' on a task named 'Plan' with the
        // same folder and project returns without writing.
        name = name.trim();
        if (name.equals(task.getName()) && folderId == task.getFolderId() && projectId == task.getProjectId()) {
            return;
        }

        // Each changed field reports its own event, so a rename plus a folder move in one call
        // reports two.
        if (!name.equals(task.getName())) {
            TestingManager.reportAnalyticEvent("Renamed the task");
        }

        if (folderId != task.getFolderId()) {
            TestingManager.reportAnalyticEvent("Moved task to different folder");
        }

        if (projectId != task.getProjectId()) {
            TestingManager.reportAnalyticEvent("Moved task to different project");
        }

        task.setName(name);
        task.setFolderId(folderId);
        task.setProjectId(projectId);
        task.setModifiedAt(UserModel.instance().getActualCompanyTime());
        getDaoSession().getTimeDoctorTaskDao().update(task);

        notifyListenersAboutTaskUpdates(task.getIsPermanent());
        syncWithServer();
    }

    /**
     * Also clears completion and gives the task the top weight from generateTaskWeightTop; it
     * writes the row but neither notifies nor syncs, leaving both to the caller.
     */
    public void activateTask(TimeDoctorTask task, String name, Integer folderId) {
        if (task == null) {
            return;
        }

        task.setIsActive(true);
        task.setIsComplete(false);
        task.setName(name);
        task.setFolderId(folderId);
        task.setWeight(generateTaskWeightTop());
        task.setModifiedAt(UserModel.instance().getActualCompanyTime());
        getDaoSession().getTimeDoctorTaskDao().update(task);
    }

    public  void completeTask(TimeDoctorTask task, boolean isComplete) {
        if (task == null) {
            return;
        }

        // Asking for the state the task already has returns before any write, notification or
        // sync.
        if (task.getIsComplete() == isComplete) {
            return;
        }

        task.setIsComplete(isComplete);
        task.setModifiedAt(UserModel.instance().getActualCompanyTime());
        getDaoSession().getTimeDoctorTaskDao().update(task);

        notifyListenersAboutTaskUpdates(task.getIsPermanent());
        syncWithServer();
    }

    public void clearAllTasks(TaskSelection taskFilter) {
        // Only folder selections are cleared; any other selection returns with nothing changed.
        if (!taskFilter.isFolderSelection()) {
            return;
        }

        clearTasks(getAllTasks(taskFilter));
    }

    public void clearCompletedTasks(TaskSelection taskFilter) {
        // The event is reported even when there was nothing to clear.
        clearTasks(getCompletedTasks(taskFilter));

        TestingManager.reportAnalyticEvent("Clear Completed Tasks In Folder");
    }

    public  void clearTasks(List<TimeDoctorTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }

        boolean delayed = false;
        Date now = UserModel.instance().getActualCompanyTime();

        for (TimeDoctorTask task : tasks) {
            // delayed ends true if any task in the list is permanent: three tasks with one
            // permanent give true. Every row is written before the single notification and sync.
            delayed |= task.getIsPermanent();
            task.setIsActive(false);
            task.setModifiedAt(now);
            BaseModel.getDaoSession().getTimeDoctorTaskDao().update(task);
        }

        notifyListenersAboutTaskUpdates(delayed);
        syncWithServer();
    }

    public void deleteTask(TimeDoctorTask task) {
        if (task == null) {
            return;
        }

        // The delay flag is read before the task is marked inactive; no row is removed.
        boolean isDelayed = task.getIsPermanent();
        task.setIsActive(false);
        task.setModifiedAt(UserModel.instance().getActualCompanyTime());
        getDaoSession().getTimeDoctorTaskDao().update(task);

        notifyListenersAboutTaskUpdates(isDelayed);
        syncWithServer();
    }

    @Override
    public void moveTasksBetweenFolders(Integer fromFolderId, Integer toFolderId) {
        if (fromFolderId == null || toFolderId == null) {
            return;
        }

        // getAllTasks passes excludeCompleted as false, so completed tasks in the source folder
        // move too.
        TaskSelection taskSelection = new TaskSelection(TaskSelection.SelectionType.FOLDER, fromFolderId,null);
        List<TimeDoctorTask> tasks = getAllTasks(taskSelection);

        if (tasks == null || tasks.isEmpty()) {
            return;
        }

        // Same delayed rule as clearTasks: one permanent task in the folder makes the whole
        // notification delayed.
        boolean delayed = false;
        Date now = UserModel.instance().getActualCompanyTime();

        for (TimeDoctorTask task : tasks) {
            delayed |= task.getIsPermanent();
            task.setFolderId(toFolderId);
            task.setModifiedAt(now);
            BaseModel.getDaoSession().getTimeDoctorTaskDao().update(task);
        }

        notifyListenersAboutTaskUpdates(delayed);
        syncWithServer();
    }
}
