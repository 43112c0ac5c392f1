/*
 * Keeps the current user's projects in the local greenDAO store under the same editable-category
 * contract as folders. It handles queries, add or revive by name, rename, soft delete, and edit
 * sessions built from local copy rows. All queries go through fetchProjects or countProjects,
 * which limit rows to the logged-in user. Mutators stamp modifiedAt with company time, write the
 * row, notify listeners and sync unless told to skip. A name cache serves getProjectNameByDbId:
 * renameProject updates it and restoreLocalCopies clears it.
 */
package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCategory;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProject;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProjectDao;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectModel extends ProjectModelBase implements EditableCategoryModel
{
    /**
     * Shared instance: instance() creates it on the first call, and init() only forces that
     * creation early.
     */
    private static ProjectModel mInstance;

    public static ProjectModel instance()
    {
        if (mInstance == null)
            mInstance = new ProjectModel();

        return mInstance;
    }

    public static void init()
    {
        instance();
    }

    /**
     * Lists non-deleted, non-hidden, named, non-copy projects sorted by name, dropping integrated
     * ones unless asked. With ignoreProjectsWithoutActiveTasks, each project costs one TaskModel
     * query. Only projects with at least one active task are kept, in the same order.
     */
    public List<TimeDoctorProject> getActiveProjects(boolean includeIntegratedProjects, boolean ignoreProjectsWithoutActiveTasks)
    {
        WhereCondition condition = createQb()
                .and(conditionNotDeleted(),
                        conditionNotHidden(),
                        conditionNameIsNotEmpty(),
                        conditionIsNotLocalCopy());

        List<TimeDoctorProject> projects = fetchProjects(includeIntegratedProjects
                    ? condition
                    : createQb()
                        .and(condition, conditionNotIntegrated()));

        if (ignoreProjectsWithoutActiveTasks)
        {
            ArrayList<TimeDoctorProject> projectsCopy = new ArrayList<>();
            for (TimeDoctorProject project : projects)
            {
                TaskSelection taskSelection = new TaskSelection(TaskSelection.SelectionType.PROJECT, project.getDbId(), null);
                List<TimeDoctorTask> activeTasks = TaskModel.instance().getActiveTasks(taskSelection, null, ModelConstants.ORDER_NATURAL, false);
                if (activeTasks != null && activeTasks.size() > 0)
                    projectsCopy.add(project);
            }

            return projectsCopy;
        }

        return projects;
    }

    /**
     * Uses the same filters as getActiveProjects except that local copies are not excluded, so
     * copy rows also count during an edit session. A logged-out user gets false.
     */
    public boolean hasActiveProjects(boolean includeIntegratedProjects)
    {
        WhereCondition condition = createQb()
                .and(conditionNotDeleted(),
                        conditionNotHidden(),
                        conditionNameIsNotEmpty());

        return countProjects(includeIntegratedProjects
                    ? condition
                    : createQb()
                        .and(condition, conditionNotIntegrated())) > 0;
    }

    @Override
    public List<TimeDoctorCategory> getEntitiesForEditing()
    {
        return new ArrayList<>(getProjectsForEditing());
    }

    /**
     * Integrated projects are left out of editing, while projects without active tasks stay in.
     */
    public List<TimeDoctorProject> getProjectsForEditing()
    {
        return getActiveProjects(false, false);
    }

    public String getProjectNameByDbId(Integer dbId)
    {
        if (dbId == null)
            return null;

        // Names come from this cache once cached; renameProject and restoreLocalCopies keep it current.
        String cachedName = mProjectNameCache.get(dbId);
        if (cachedName != null)
            return cachedName;

        // A null result is not cached, so an unknown id is looked up in the store on every call.
        TimeDoctorProject project = findProjectWithDbId(dbId);
        if (project == null)
            return null;

        mProjectNameCache.put(dbId, project.getName());

        return project.getName();
    }

    @Override
    public boolean hasEntityWithName(String name)
    {
        return hasProjectWithName(name);
    }

    /**
     * Any non-deleted row of the user with that name, local copies included, makes this true. A
     * logged-out user gets false, because fetchProjects then returns null.
     */
    public boolean hasProjectWithName(String name)
    {
        List<TimeDoctorProject> projects = fetchProjects(createQb()
                .and(conditionNotDeleted(),
                        conditionNameIs(name)));

        return projects != null && !projects.isEmpty();
    }

    /**
     * includeDeleted lets addNewProject find a deleted project to revive. Local copies are left
     * out; unique() assumes at most one other project per name for this user.
     */
    public TimeDoctorProject getProjectWithName(String name, boolean includeDeleted)
    {
        WhereCondition condition;
        if (includeDeleted)
            condition = createQb().and(conditionCurrentUser(), conditionNameIs(name), conditionIsNotLocalCopy());
        else
            condition = createQb().and(conditionCurrentUser(), conditionNameIs(name), conditionIsNotLocalCopy(), conditionNotDeleted());

        // unique() returns null when nothing matches and throws when several rows do.
        return createQb()
                .where(condition)
                .unique();
    }

    private List<TimeDoctorProject> fetchProjects(WhereCondition condition)
    {
            if (!UserModel.instance().isLoggedIn())
                return null;

            QueryBuilder<TimeDoctorProject> qb = (condition != null)
                    ? createQb().where(conditionCurrentUser(), condition)
                    : createQb().where(conditionCurrentUser());

            qb.orderAsc(TimeDoctorProjectDao.Properties.Name);

            return qb.list();
    }

    /**
     * Sorting does not change a count. Like fetchProjects, this gives no result for a logged-out
     * user, returning 0 here.
     */
    private long countProjects(WhereCondition condition)
    {
            if (!UserModel.instance().isLoggedIn())
                return 0;

            QueryBuilder<TimeDoctorProject> qb = (condition != null)
                    ? createQb().where(conditionCurrentUser(), condition)
                    : createQb().where(conditionCurrentUser());

            qb.orderAsc(TimeDoctorProjectDao.Properties.Name);

            return qb.count();
    }

    protected void syncWithServer(boolean skipServerSync)
    {
        if (skipServerSync)
            return;

        syncWithServer();
    }

    @Override
    public TimeDoctorCategory findEntityWithDbId(Integer dbId)
    {
        return findProjectWithDbId(dbId);
    }

    @Override
    public TimeDoctorCategory addNewEntity(String name, boolean isLocalCopy, boolean updateProjectList, boolean skipServerSync)
    {
        return addNewProject(name, isLocalCopy, updateProjectList, skipServerSync);
    }

    /**
     * A deleted project with the same name is revived rather than duplicated, and isLocalCopy only
     * matters when a new row is created. There is no weight to refresh, since projects are listed
     * by name.
     */
    public TimeDoctorProject addNewProject(String name, boolean isLocalCopy, boolean updateProjectList, boolean skipServerSync)
    {
        TimeDoctorProject project = getProjectWithName(name, true);
        if (project == null)
        {
            project = createNewProject(name, generateNewProjectId(), isLocalCopy);
            mLog.info("Create new project with id: " + project.getDbId());
        }
        else
        {
            Date nowIsh = UserModel.instance().getActualCompanyTime();

            project.setModifiedAt(nowIsh);
            project.setDeleted(false);
            getDaoSession().update(project);
            mLog.info("Restored previously deleted project with id: " + project.getDbId());
        }

        TestingManager.reportAnalyticEvent("Added new project");
        notifyListenersAboutProjectUpdates(updateProjectList);
        syncWithServer(skipServerSync);

        return project;
    }

    @Override
    public void renameEntity(TimeDoctorCategory entity, String name, boolean updateProjectList, boolean skipServerSync)
    {
        if (!(entity instanceof TimeDoctorProject))
            return;

        renameProject((TimeDoctorProject) entity, name, updateProjectList, skipServerSync);
    }

    public void renameProject(TimeDoctorProject project, String name, boolean updateProjectList, boolean skipServerSync)
    {
        project.setName(name);
        Date nowIsh = UserModel.instance().getActualCompanyTime();

        project.setModifiedAt(nowIsh);
        getDaoSession().update(project);
        // The cache is refreshed after the row is written, so getProjectNameByDbId returns the new
        // name at once.
        mProjectNameCache.put(project.getDbId(), name);

        TestingManager.reportAnalyticEvent("Renamed Project");
        notifyListenersAboutProjectUpdates(updateProjectList);
        syncWithServer(skipServerSync);
    }

    /**
     * fetchProjects always orders projects by name, so there is no stored order to swap.
     */
    @Override
    public void swapEntities(TimeDoctorCategory c1, TimeDoctorCategory c2, boolean updateList, boolean skipServerSync)
    {
        // noop
    }

    @Override
    public void deleteEntity(TimeDoctorCategory entity, boolean unused, boolean updateProjectList, boolean skipServerSync)
    {
        if (!(entity instanceof TimeDoctorProject))
            return;

        deleteProject((TimeDoctorProject) entity, unused, updateProjectList, skipServerSync);
    }

    /**
     * Soft delete: the row is flagged and kept, so addNewProject can revive it. The boolean is
     * passed on from deleteEntity but not read here. Tasks of deleted projects are cleared later,
     * all together, by handleTasksInDeletedEntities.
     */
    public void deleteProject(TimeDoctorProject project, boolean unused, boolean updateProjectList, boolean skipServerSync)
    {
        project.setDeleted(true);
        Date nowIsh = UserModel.instance().getActualCompanyTime();

        project.setModifiedAt(nowIsh);
        getDaoSession().update(project);

        notifyListenersAboutProjectUpdates(updateProjectList);
        syncWithServer(skipServerSync);
    }

    /**
     * Every project of the user, integrated, hidden and deleted ones included, gets a copy, since
     * restoreLocalCopies deletes every row that is not one.
     */
    @Override
    public void createLocalCopiesForEditing()
    {
        List<TimeDoctorProject> projects = fetchProjects(conditionIsNotLocalCopy());
        List<TimeDoctorProject> copies = new ArrayList<>();
        for (TimeDoctorProject project : projects)
        {
            copies.add(TimeDoctorProject.createProjectLocalCopy(project));
        }

        getDaoSession().getTimeDoctorProjectDao().insertInTx(copies);
    }

    @Override
    public void restoreLocalCopies(boolean updateProjectList)
    {
        // A null condition selects every project row of the user. Copies lose their flag and
        // become the projects, and all other rows are deleted in one transaction, which reverts
        // the session. A null flag counts as an original.
        List<TimeDoctorProject> projects = fetchProjects(null);
        List<TimeDoctorProject> copiesToDelete = new ArrayList<>();
        for (TimeDoctorProject project : projects)
        {
            if ((project.getIsLocalCopy() != null) && project.getIsLocalCopy())
            {
                project.setIsLocalCopy(false);
                getDaoSession().update(project);
            }
            else
            {
                copiesToDelete.add(project);
            }
        }

        getDaoSession().getTimeDoctorProjectDao().deleteInTx(copiesToDelete);
        // Cleared because restored rows can carry names that differ from cached ones after renames
        // made during the session.
        mProjectNameCache.clear();

        notifyListenersAboutProjectUpdates(updateProjectList);
    }

    @Override
    public void deleteLocalCopies(boolean skipServerSync)
    {
        // Keeps the edits by deleting the snapshot rows.
        List<TimeDoctorProject> projects = fetchProjects(conditionIsLocalCopy());
        getDaoSession().getTimeDoctorProjectDao().deleteInTx(projects);

        syncWithServer(skipServerSync);
    }

    @Override
    public void handleTasksInDeletedEntities()
    {
        // Runs in one transaction. No marker is reset, so every deleted project gets clearAllTasks
        // again on each call, and its row is written back unchanged.
        getDaoSession().runInTx(new Runnable()
        {
            @Override
            public void run()
            {
                List<TimeDoctorProject> projects = fetchProjects(conditionDeleted());
                for (TimeDoctorProject project : projects)
                {
                    TaskSelection selection = new TaskSelection(TaskSelection.SelectionType.PROJECT, project.getDbId(), null);
                    TaskModel.instance().clearAllTasks(selection);
                    getDaoSession().update(project);
                }
            }
        });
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
