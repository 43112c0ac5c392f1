/*
 * Drives the phone task screens through their real activities and menus, as a signed-up user
 * would, and checks the results in the task list, the models and the test API server. setUp starts
 * the server, resets every static and signs up a unique user before each test. Helpers read task
 * names and rows from the list adapter, open sidebar entries by label and add tasks through the
 * add screen. Each test then covers one job: sidebar navigation, search and sort; adding and
 * starting a task; details and editing; tracking with the interval selector; manual time;
 * completing and clearing tasks; and pull-to-refresh.
 */
package com.garvero.timedoctor;

import static com.garvero.timedoctor.AccountJobsTest.click;
import static com.garvero.timedoctor.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvero.timedoctor.app.frontend.AddNewTaskActivity;
import com.garvero.timedoctor.app.frontend.MainActivity;
import com.garvero.timedoctor.app.frontend.StartTaskActivity;
import com.garvero.timedoctor.app.frontend.TaskDetailsActivity;
import com.garvero.timedoctor.app.frontend.TaskPane;
import com.garvero.timedoctor.app.frontend.TaskRow;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    private StartApp app;
    private Activity main;

    /**
     * Runs before each test. startServer only launches the server on its first call. Resetting the
     * statics clears the last test's user and models, so each test starts with a new account and
     * an empty list.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetSingletons();
        app = new StartApp();
        main = AccountJobsTest.signUp(app, "Ned", AccountJobsTest.unique("ned"), "secret", null);
    }

    private List<String> taskNames() {
        return taskNames(main);
    }

    /**
     * Only TimeDoctorTask items are collected, so any other row kind the adapter mixes in, such as
     * the clear-completed row, is skipped. The names keep the list's order.
     */
    static List<String> taskNames(Activity main) {
        List<String> names = new ArrayList<>();
        ListAdapter tasks = ((ListView) main.findViewById(R.id.taskList)).getAdapter();
        for (int i = 0; i < tasks.getCount(); i++) {
            if (tasks.getItem(i) instanceof TimeDoctorTask)
                names.add(((TimeDoctorTask) tasks.getItem(i)).getName());
        }
        return names;
    }

    private TaskRow row(String name) {
        return row(main, name);
    }

    /**
     * Returns a freshly built view for the first task with that exact name. If there is none, the
     * error lists every task name so a failed test shows what the list held.
     */
    static TaskRow row(Activity main, String name) {
        ListView list = main.findViewById(R.id.taskList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TimeDoctorTask && ((TimeDoctorTask) item).getName().equals(name))
                return (TaskRow) list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no row " + name + " in " + taskNames(main));
    }

    /** The sidebar row with that label, clicked. */
    static void openFromSidebar(StartApp app, Activity main, String label) throws Exception {
        // Rows with no listElementTextView are skipped. The first row whose text equals the label
        // gets clicked, with its position passed as both position and id, and then the app is
        // settled.
        ListView sidebar = main.findViewById(R.id.sidebarNavigationList);
        for (int i = 0; i < sidebar.getAdapter().getCount(); i++) {
            TextView text = sidebar.getAdapter().getView(i, null, sidebar).findViewById(R.id.listElementTextView);
            if (text != null && label.contentEquals(text.getText())) {
                sidebar.performItemClick(null, i, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no sidebar row " + label);
    }

    private void openFromSidebar(String label) throws Exception {
        openFromSidebar(app, main, label);
    }

    /**
     * The action bar title names the list currently shown, such as a folder or project name.
     */
    private String title() {
        return ((MainActivity) main).getSupportActionBar().getTitle().toString();
    }

    /** Through the + button and the add screen; returns the new task once the server has it. */
    private TimeDoctorTask addTask(String name, boolean addMore) throws Exception {
        main.findViewById(R.id.floatingAddTaskButton).performClick();
        Activity add = app.settleUntil(a -> a instanceof AddNewTaskActivity);
        type(add, R.id.addNewTaskName, name);
        if (addMore)
            click(add, R.id.addNewTaskAddMoreCheckBox);
        shadowOf(add).clickMenuItem(R.id.action_done);
        app.settle();
        // get() throws if no active task has that name, so a failed add stops the test here.
        TimeDoctorTask task = TaskModel.instance().getActiveTasks(false).stream().filter(t -> t.getName().equals(name)).findFirst().get();
        // The wait polls the task's database id, so a task that never gets a positive id fails the
        // test with a timeout after 30 seconds.
        TestSupport.waitFor(() -> task.getDbId() > 0);
        return task;
    }

    /**
     * Builds an inbox task, a folder and a project holding its own task, then checks that each
     * sidebar entry retitles the screen and that search and sort act on the list.
     */
    @Test
    public void sidebarOpensFoldersAndProjectsWithSearchAndSort() throws Exception {
        TaskModel.instance().addNewTask("Buy milk", -1, -10);
        FolderModel.instance().addNewFolder("Work", false, false, false);
        // The project's database id becomes the project argument of the next task, which files
        // "Apply patch" under Apollo.
        int project = ProjectModel.instance().addNewProject("Apollo", false, false, false).getDbId();
        TaskModel.instance().addNewTask("Apply patch", project, -10);
        app.settle();

        openFromSidebar("High Priority");
        assertEquals("High Priority", title());
        openFromSidebar("Work");
        assertEquals("Work", title());
        openFromSidebar("Apollo");
        assertEquals("Apollo", title());
        // The Apollo list holds only its own task, not the inbox one.
        assertEquals(List.of("Apply patch"), taskNames());

        openFromSidebar("Inbox");
        assertEquals("Inbox", title());
        ((MainActivity) main).onQueryTextChange("milk");
        app.settle();
        assertEquals(List.of("Buy milk"), taskNames());
        ((MainActivity) main).onQueryTextChange("");
        app.settle();

        // The sort item cycles through three states. The first press orders by name, putting
        // "Apply patch" before "Buy milk". The second reverses that order, and the third puts the
        // stored sort order back to 0.
        shadowOf(main).clickMenuItem(R.id.sort_tasks);
        app.settle();
        assertEquals(List.of("Apply patch", "Buy milk"), taskNames());
        shadowOf(main).clickMenuItem(R.id.sort_tasks);
        app.settle();
        assertEquals(List.of("Buy milk", "Apply patch"), taskNames());
        shadowOf(main).clickMenuItem(R.id.sort_tasks);
        app.settle();
        assertEquals(0, UserModel.instance().getActualTaskSortingOrder().intValue());
    }

    @Test
    public void addTasksFromTheAddScreenAndStartOne() throws Exception {
        // Before any folder has come from the server, the add screen files the task in the default one.
        com.garvero.timedoctor.service.model.BaseModel.getDaoSession().getTimeDoctorFolderDao().deleteAll();
        // With the folder table emptied, this add must still succeed, appear in the list and reach
        // the server.
        TimeDoctorTask report = addTask("Write report", false);
        main = app.settle();
        assertTrue(taskNames().contains("Write report"));
        assertTrue(TestSupport.callServerInAppSession("get_tasks3", "timestamp=").contains("Write report"));

        // With "add more" ticked, done keeps the add screen open and clears the name field, as the
        // next two checks show.
        addTask("Read mail", true);
        Activity add = app.settle();
        assertTrue(add instanceof AddNewTaskActivity);
        assertEquals("", ((TextView) add.findViewById(R.id.addNewTaskName)).getText().toString());

        // Offline, so that no upload renumbers the new task while it starts.
        TestSupport.goOffline();
        type(add, R.id.addNewTaskName, "Call Bob");
        click(add, R.id.addNewTaskAddMoreCheckBox);
        // Starting from the add screen opens the interval selector and makes "Call Bob" the
        // current task. The earlier report task must not be running.
        click(add, R.id.addNewTaskStartButton);
        app.settleUntil(a -> a instanceof StartTaskActivity);
        assertEquals("Call Bob", TaskModel.instance().findTaskWithDbId(TimeTrackingModel.instance().getCurrentTaskId()).getName());
        assertFalse(report.getIsRunning());
    }

    /**
     * Opens the details activity from a row click, edits the name through the edit menu, and
     * checks both the local task object and the server copy.
     */
    @Test
    public void detailsFromARowAndEditFromThere() throws Exception {
        TimeDoctorTask task = addTask("Draft plan", false);
        row("Draft plan").performClick();
        Activity details = app.settleUntil(a -> a instanceof TaskDetailsActivity);
        assertEquals("Draft plan", ((TextView) details.findViewById(R.id.taskDetailsName)).getText().toString());

        shadowOf(details).clickMenuItem(R.id.edit);
        Activity edit = app.settleUntil(a -> a instanceof AddNewTaskActivity);
        // The edit screen works on the task's local id, which the task manager keeps as the task
        // being edited.
        assertEquals(task.getId().longValue(), com.garvero.timedoctor.service.managers.TaskManager.instance().getCurrentEditedTaskID());
        type(edit, R.id.addNewTaskName, "Final plan");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        app.settle();
        // The rename changes the same task object that addTask returned.
        assertEquals("Final plan", task.getName());
        // The server is asked only after no task is waiting to upload, so it already has the new
        // name.
        TestSupport.waitFor(() -> !TaskModel.instance().hasTasksToUpload());
        assertTrue(TestSupport.callServerInAppSession("get_tasks3", "timestamp=").contains("Final plan"));
    }

    /**
     * Starts tracking through a row's start button, changes the reminder interval twice through
     * the selector, then stops from the footer and checks the time reached the server.
     */
    @Test
    public void trackingWithTheIntervalSelectorAndTheFooter() throws Exception {
        addTask("Code review", false);
        row("Code review").findViewById(R.id.taskRowStartButton).performClick();
        Activity selector = app.settleUntil(a -> a instanceof StartTaskActivity);
        long before = TimeTrackingModel.instance().getTimeUntilTheReminder();
        click(selector, R.id.startTask2HoursTimeIntervalButton);
        main = app.settleUntil(a -> a instanceof MainActivity);
        assertTrue(TimeTrackingModel.instance().getTimeUntilTheReminder() > before);
        // The 2-hour choice must push the reminder later than before and beyond one hour, which is
        // 3,600,000 ms.
        assertTrue(TimeTrackingModel.instance().getTimeUntilTheReminder() > 3600000);
        assertEquals("Code review", ((TextView) main.findViewById(R.id.taskFooterTaskName)).getText().toString());

        click(main, R.id.taskFooterTimerButton);
        selector = app.settleUntil(a -> a instanceof StartTaskActivity);
        click(selector, R.id.startTaskSetCustomTimeButton);
        pickFiveMinutes();
        click(selector, R.id.startTaskCustomMinutesIntervalButton);
        main = app.settleUntil(a -> a instanceof MainActivity);
        long left = TimeTrackingModel.instance().getTimeUntilTheReminder();
        // Five minutes is 300,000 ms. The check allows down to 200,000 because time keeps passing
        // between the pick and this read.
        assertTrue(left > 200000 && left <= 300000);

        // Waiting just over a second lets at least 1,000 ms be tracked, which is the day total the
        // check below waits for.
        Thread.sleep(1100);
        click(main, R.id.taskFooterStopTask);
        app.settle();
        // Once tracking stops, the footer's stop button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.taskFooterStopTask).getVisibility());
        TestSupport.waitFor(() -> !TimeTrackingModel.instance().isSyncing() && TimeTrackingModel.instance().getTotalTimeForToday() >= 1000);
        assertTrue(TestSupport.callServerInAppSession("get_all_tasks_time", "").contains("total_time[0]"));
    }

    /** 0 h 5 min in the duration picker that is open, then OK. */
    private void pickFiveMinutes() throws Exception {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.timeDialogNumberPickerHours)).setValue(0);
        ((android.widget.NumberPicker) picker.findViewById(R.id.timeDialogNumberPickerMinutes)).setValue(5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    /**
     * Adds manual time from the add screen: the interval switch reveals the manual-time button, a
     * confirmation dialog names the amount, and the task gets 300,000 ms for today.
     */
    @Test
    public void manualTimeFromTheAddScreenWithItsConfirmation() throws Exception {
        main.findViewById(R.id.floatingAddTaskButton).performClick();
        Activity add = app.settleUntil(a -> a instanceof AddNewTaskActivity);
        type(add, R.id.addNewTaskName, "Meeting");
        // Flipping the "now" switch is what makes the manual-time button visible.
        click(add, R.id.taskIntervalNowSwitch);
        assertEquals(View.VISIBLE, add.findViewById(R.id.addNewTaskManualTimeButton).getVisibility());
        click(add, R.id.taskIntervalDurationLabel);
        pickFiveMinutes();

        click(add, R.id.addNewTaskManualTimeButton);
        // The most recent dialog is now the confirmation, and it must name the five minutes
        // picked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add 5 minutes of manual time?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        TextView confirmation = add.findViewById(R.id.taskIntervalConfirmationText);
        assertEquals(View.VISIBLE, add.findViewById(R.id.addNewTaskIntervalConfirmationBox).getVisibility());
        assertEquals("5 minutes of manual time added.", confirmation.getText().toString());
        TimeDoctorTask meeting = TaskModel.instance().getActiveTasks(false).stream().filter(t -> t.getName().equals("Meeting")).findFirst().get();
        // Five minutes of manual time is recorded as 300,000 ms against the new task's database
        // id.
        assertEquals(300000, TimeTrackingModel.instance().getTaskTimeForToday(meeting.getDbId()));
    }

    /**
     * Each tap of the check button toggles completion: complete, then not complete, then complete
     * again before clearing.
     */
    @Test
    public void completeUncompleteAndClearCompleted() throws Exception {
        TimeDoctorTask task = addTask("Water plants", false);
        row("Water plants").findViewById(R.id.taskRowCheckButton).performClick();
        assertTrue(task.getIsComplete());
        row("Water plants").findViewById(R.id.taskRowCheckButton).performClick();
        assertFalse(task.getIsComplete());
        row("Water plants").findViewById(R.id.taskRowCheckButton).performClick();
        app.settle();

        ListView list = main.findViewById(R.id.taskList);
        // The clear-completed row is the adapter's last item.
        View clear = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        clear.findViewById(R.id.taskRowClearCompliteButton).performClick();
        app.settle();
        // Clearing removes the completed task from the list.
        assertFalse(taskNames().contains("Water plants"));

        // Signing out empties the list, with no clear-completed row left over.
        addTask("Feed cat", false);
        row("Feed cat").findViewById(R.id.taskRowCheckButton).performClick();
        app.settle();
        // logout(false) signs the user out. The adapter must then hold no rows at all, not even a
        // clear-completed row for the completed "Feed cat".
        UserModel.instance().logout(false);
        app.settleUntil(a -> !UserModel.instance().isLoggedIn());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Puts a task on the server in the app's session as another client would, then pulls to
     * refresh and expects the new task in the list.
     */
    @Test
    public void pullToRefreshBringsATaskAddedOnTheServer() throws Exception {
        int userId = UserModel.instance().getActualUserId();
        // The body is form-encoded with percent-escaped [0] indexes. It uploads one task with
        // internal id -900, project -1, and tags marking it active in category -10.
        TestSupport.callServerInAppSession("upload_tasks2", "internal_id%5B0%5D=-900&task_id%5B0%5D=&user_id%5B0%5D=" + userId
                + "&project_id%5B0%5D=-1&name%5B0%5D=From+the+web&tags%5B0%5D=Active%2Ccategory%3D-10%2Cuuid%3Dweb-1&weight%5B0%5D=-1");
        View pane = main.findViewById(R.id.taskList);
        // Climbs from the list view through its parents until it reaches the TaskPane that owns
        // the refresh.
        while (!(pane instanceof TaskPane))
            pane = (View) pane.getParent();
        // A pull while the models sync starts no second sync, so the user pulls once they are done.
        TestSupport.waitFor(() -> !com.garvero.timedoctor.service.managers.ModelManager.instance().getModelsAreSyncing());
        ((TaskPane) pane).onRefresh();
        TestSupport.waitFor(() -> TaskModel.instance().hasTasksWithName("From the web"));
        app.settle();
        assertTrue(taskNames().contains("From the web"));
    }
}
