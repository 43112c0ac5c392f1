/*
 * Tests the local models for tasks, folders, projects and time tracking, with each test set up by
 * TestSupport.startOfflineWithRememberedUser. Items created here get negative local ids, and after
 * edits and deletions the models report changes waiting to be uploaded. One test passes a map
 * shaped like a server reply straight into TaskModel's sync handler. Tracking is checked by
 * starting and finishing work on a task and reading the entry and today's totals.
 */
package com.garvero.timedoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvero.timedoctor.service.managers.TaskSelection;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolder;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProject;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.service.model.entities.TimeTrackingEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startOfflineWithRememberedUser();
    }

    /**
     * Folder names in the order getFoldersForEditing returns them, which the folder test uses to
     * check reordering.
     */
    private static List<String> folderNames() {
        List<String> names = new java.util.ArrayList<>();
        for (TimeDoctorFolder folder : FolderModel.instance().getFoldersForEditing())
            names.add(folder.getName());
        return names;
    }

    @Test
    public void taskIsAddedModifiedCompletedAndCleared() {
        TimeDoctorFolder work = FolderModel.instance().addNewFolder("Work", false, false, false);
        // A selection of one folder by its id; the task queries below are scoped to it.
        TaskSelection inWork = new TaskSelection(TaskSelection.SelectionType.FOLDER, work.getDbId(), null);

        TimeDoctorTask task = TaskModel.instance().addNewTask("Write report", -1, work.getDbId());
        // Tasks added here get local ids of -101 or lower.
        assertTrue(task.getDbId() <= -101);
        assertEquals(1, TaskModel.instance().getActiveTasks(inWork, null, 0, false).size());

        TaskModel.instance().modifyTask(task, "Write the report", -1, work.getDbId());
        // The second argument filters by text, and "the report" matches the renamed task.
        assertEquals("Write the report", TaskModel.instance().getActiveTasks(inWork, "the report", 0, false).get(0).getName());

        TaskModel.instance().completeTask(task, true);
        assertTrue(TaskModel.instance().hasCompletedTasks(inWork));
        TaskModel.instance().completeTask(task, false);
        // Completing with false undoes the completion, leaving no completed tasks.
        assertFalse(TaskModel.instance().hasCompletedTasks(inWork));

        TaskModel.instance().completeTask(task, true);
        // Clearing takes completed tasks out of the folder's active list, and the change is still
        // waiting to be uploaded.
        TaskModel.instance().clearCompletedTasks(inWork);
        assertFalse(TaskModel.instance().hasActiveTasks(inWork, false));
        assertTrue(TaskModel.instance().hasTasksToUpload());
    }

    @Test
    public void foldersAndProjectsAreAddedRenamedReorderedAndDeleted() {
        TimeDoctorFolder home = FolderModel.instance().addNewFolder("Home", false, false, false);
        TimeDoctorFolder work = FolderModel.instance().addNewFolder("Work", false, false, false);
        // The second new folder gets -102, so local ids count downward.
        assertEquals(-102, work.getDbId());
        assertEquals(java.util.Arrays.asList("Home", "Work"), folderNames());

        FolderModel.instance().renameFolder(home, "Household", false, false);
        // Swapping the two folders' weights reverses their order.
        FolderModel.instance().swapFoldersWeight(home, work, false, false);
        assertEquals(java.util.Arrays.asList("Work", "Household"), folderNames());

        // Deleting Work leaves only the renamed Household, which can still be found by id.
        FolderModel.instance().deleteFolder(work, true, false, false);
        assertEquals(java.util.Arrays.asList("Household"), folderNames());
        assertEquals("Household", FolderModel.instance().getFolderDisplayNameByDbId(home.getDbId()));

        TimeDoctorProject project = ProjectModel.instance().addNewProject("Apollo", false, false, false);
        assertEquals("Apollo", ProjectModel.instance().getProjectNameByDbId(project.getDbId()));
        ProjectModel.instance().renameProject(project, "Gemini", false, false);
        assertEquals("Gemini", ProjectModel.instance().getProjectNameByDbId(project.getDbId()));
        assertEquals(1, ProjectModel.instance().getActiveProjects(true, false).size());

        ProjectModel.instance().deleteProject(project, false, false, false);
        assertTrue(ProjectModel.instance().getActiveProjects(true, false).isEmpty());
        // After the project is added, renamed and deleted, its changes are still waiting to be
        // uploaded.
        assertTrue(ProjectModel.instance().hasProjectsToUpload());
    }

    @Test
    public void aServerTaskWithNoProjectOrWeightIsStored() {
        java.util.HashMap<String, String> answer = new java.util.HashMap<>();
        // The map has the shape of a server reply, with each field keyed by name and index, here
        // index 0.
        answer.put("task_id[0]", "500");
        answer.put("task_name[0]", "Review");
        answer.put("tags[0]", "Active,category=-10");
        answer.put("user_id[0]", "7");
        // Empty project id and weight: the stored task then has project id -1, e.g.
        // project_id[0]="" gives -1.
        answer.put("project_id[0]", "");
        answer.put("weight[0]", "");
        TaskModel.instance().syncChainReceivedData(answer, "get_tasks3");
        assertEquals(-1, TaskModel.instance().findTaskWithDbId(500).getProjectId().intValue());
    }

    @Test
    public void trackingATaskRecordsTheEntryAndTodaysTotal() throws Exception {
        TimeDoctorTask task = TaskModel.instance().addNewTask("Call the client", -1, -10);

        TimeTrackingModel.instance().startWorkingOnTask(task);
        assertEquals(task.getDbId(), TimeTrackingModel.instance().getCurrentTaskId());
        // The test expects work mode 7 once work on a task has started.
        assertEquals(7, TimeTrackingModel.instance().getCurrentWorkMode());
        TimeTrackingEntry entry = TimeTrackingModel.instance().getCurrentTimeTrackingEntry();
        // Sleeping 1100 ms makes the entry span at least the 1000 ms asserted below.
        Thread.sleep(1100);

        TimeTrackingModel.instance().finishWorking();
        // Finishing clears the current entry, and the reference kept earlier shows it finished
        // with an end time.
        assertNull(TimeTrackingModel.instance().getCurrentTimeTrackingEntry());
        assertTrue(entry.getIsFinished());
        assertTrue(entry.getEndTime().getTime() - entry.getStartTime().getTime() >= 1000);
        // Both today's total and the task's own total for today include this entry.
        assertTrue(TimeTrackingModel.instance().getTotalTimeForToday() >= 1000);
        assertTrue(TimeTrackingModel.instance().getTaskTimeForToday(task.getDbId()) >= 1000);
    }
}
