/*
 * Drives the task screens in a landscape tablet configuration, where the sidebar stays open and
 * each task screen replaces the child of the main pane content area instead of starting its own
 * activity. The test signs up a fresh user against the local test API server. It then walks
 * through adding a task, opening its details from a row, switching the details to another task,
 * and starting one. After each step it runs the app until it settles and checks which pane class
 * is showing.
 */
package com.garvero.timedoctor;

import static com.garvero.timedoctor.AccountJobsTest.click;
import static com.garvero.timedoctor.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garvero.timedoctor.app.frontend.AddNewTaskView;
import com.garvero.timedoctor.app.frontend.MainActivity;
import com.garvero.timedoctor.app.frontend.StartTaskView;
import com.garvero.timedoctor.app.frontend.TaskDetailsView;
import com.garvero.timedoctor.app.frontend.TaskPane;
import com.garvero.timedoctor.app.frontend.TaskRow;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifiers ask for a 600dp smallest-width, 1024x768 landscape screen, so Android picks the
 * resources in sw600dp-qualified folders and the activity lays out as a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class TabletTaskJobsTest {

    /**
     * Returns the first child of the main pane container, which these tests treat as the pane
     * currently shown.
     */
    private static Object pane(Activity main) {
        return ((ViewGroup) main.findViewById(R.id.mainPaneContent)).getChildAt(0);
    }

    @Test
    public void panesOpenBesideTheAlwaysOpenSidebar() throws Exception {
        TestSupport.startServer();
        TestSupport.resetSingletons();
        StartApp app = new StartApp();
        Activity main = AccountJobsTest.signUp(app, "Oli", AccountJobsTest.unique("oli"), "secret", null);
        DrawerLayout drawer = main.findViewById(R.id.drawerRootLayout);
        // On this layout the drawer holding the sidebar must be locked open, so it can't be swiped
        // shut.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(main.findViewById(R.id.drawerSidebarFrame)));
        assertTrue(pane(main) instanceof TaskPane);

        // On a tablet the add button swaps the pane for the add view rather than opening an add
        // activity.
        main.findViewById(R.id.floatingAddTaskButton).performClick();
        app.settle();
        assertTrue(pane(main) instanceof AddNewTaskView);
        type(main, R.id.addNewTaskName, "Plan sprint");
        click(main, R.id.addNewTaskAddTaskButton);
        app.settle();
        // Adding returns the pane to the task list, and the model now holds the new name.
        assertTrue(pane(main) instanceof TaskPane);
        assertTrue(TaskModel.instance().hasTasksWithName("Plan sprint"));

        ListView list = main.findViewById(R.id.taskList);
        // A fresh row view is built from the adapter with no recycled view, and that is enough to
        // click it.
        TaskRow row = (TaskRow) list.getAdapter().getView(0, null, list);
        row.performClick();
        app.settle();
        assertTrue(pane(main) instanceof TaskDetailsView);

        // Another task's details take the pane's place, and its menu prepared again has one edit item.
        TimeDoctorTask room = TaskModel.instance().addNewTask("Book room", -1, -10);
        TaskManager.instance().taskDetailsIfAllowed(room);
        app.settle();
        // The details pane must show the newly chosen task, matched by its local id.
        assertEquals(room.getId(), ((TaskDetailsView) pane(main)).getCurrentObjectId());
        Menu menu = shadowOf(main).getOptionsMenu();
        // Preparing the menu a second time must not add a second edit item, so the count below
        // must be exactly one.
        main.onPrepareOptionsMenu(menu);
        int edits = 0;
        for (int i = 0; i < menu.size(); i++)
            edits += menu.getItem(i).getItemId() == R.id.edit ? 1 : 0;
        assertEquals(1, edits);

        // Waits for the main activity to be in front before using the row built earlier.
        app.settleUntil(a -> a instanceof MainActivity);
        // The start button on that row opens the start view in the pane.
        row.findViewById(R.id.taskRowStartButton).performClick();
        app.settle();
        assertTrue(pane(main) instanceof StartTaskView);
    }
}
