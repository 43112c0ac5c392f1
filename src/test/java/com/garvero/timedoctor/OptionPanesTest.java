/*
 * Robolectric tests that drive the app's side panes through their real views and then check the
 * model singletons behind them. Each test starts the test server, resets the singletons and signs
 * up a fresh user, leaving `main` as the activity in front. From there a test opens one pane from
 * the sidebar. After each action, `app.settle()` runs the main looper and starts whatever the app
 * asked for, so model and view changes are in place before an assertion reads them. The edit-list
 * helpers depend on the adapter's last position being the row that adds a new entry.
 */
package com.garvero.timedoctor;

import static com.garvero.timedoctor.AccountJobsTest.latestDialog;
import static com.garvero.timedoctor.TaskJobsTest.openFromSidebar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.garvero.timedoctor.app.frontend.EditCategoryRow;
import com.garvero.timedoctor.app.frontend.MainActivity;
import com.garvero.timedoctor.app.frontend.OptionPaneTeam;
import com.garvero.timedoctor.app.frontend.TaskPane;
import com.garvero.timedoctor.app.frontend.team.TeamDetailsActivity;
import com.garvero.timedoctor.app.frontend.team.TeamDetailsView;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.managers.TeamManager;
import com.garvero.timedoctor.service.managers.PreferencesManager;
import com.garvero.timedoctor.service.model.FolderModel;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TeamModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorFolder;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUserStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionPanesTest {

    /**
     * The driver that runs the looper, keeps the activity stack and records intents meant for
     * other apps.
     */
    private StartApp app;
    /**
     * Reassigned after leaving the team details screens, because the main activity in front may
     * then be a different instance.
     */
    private Activity main;
    private String email;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetSingletons();
        app = new StartApp();
        // A new address per test, since signing up again with an address already in use fails.
        email = AccountJobsTest.unique("pam");
        main = AccountJobsTest.signUp(app, "Pam", email, "secret", null);
    }

    /**
     * Reads the model's editing list in its stored order, so the assertions see reordering,
     * renaming and deletion, not only membership.
     */
    private List<String> folderNames() {
        List<String> names = new ArrayList<>();
        for (TimeDoctorFolder folder : FolderModel.instance().getFoldersForEditing())
            names.add(folder.getName());
        return names;
    }

    /**
     * With a null convertView the adapter builds a new row view for the position, separate from
     * the one shown on screen.
     */
    private View editRow(int position) {
        ListView list = main.findViewById(R.id.edit_folders_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicking the last position turns it into an editor; settling first lets that row be rebuilt
     * before its edit field is read. Example: with no folders the count is 1 and `last` is 0;
     * after "Home" the count is 2 and the next add uses position 1.
     */
    private void addRow(String name) throws Exception {
        ListView list = main.findViewById(R.id.edit_folders_list_view);
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last);
        app.settle();
        EditText edit = editRow(last).findViewById(R.id.add_new_folder_name_edit);
        edit.setText(name);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.settle();
    }

    /**
     * A touch down on the row, then the list's swipe handling as its gesture detector calls it on
     * a fling to the left.
     */
    private void swipeLeft(ListView list, float y) throws Exception {
        // The down event lets the list note which row lies under `y`, and the cancel ends the
        // gesture so no drag or click follows. The swipe listener is reached through the declared
        // field `onSwipeListener`, so this throws if the list's class has no field of that name.
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, 10, y, down);
        touch(list, MotionEvent.ACTION_CANCEL, 10, y, down);
        java.lang.reflect.Field swipe = list.getClass().getDeclaredField("onSwipeListener");
        swipe.setAccessible(true);
        Object listener = swipe.get(list);
        java.lang.reflect.Method onSwipeLeft = listener.getClass().getMethod("onSwipeLeft");
        // Needed when the listener's class is not public, because `getMethod` finds only public
        // methods but invoking one still checks class access.
        onSwipeLeft.setAccessible(true);
        onSwipeLeft.invoke(listener);
        app.settle();
    }

    private void touch(View view, int action, float x, float y, long downTime) {
        // The event has no meta state; it is recycled after dispatch because `obtain` takes it
        // from a shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void editFoldersAddRenameReorderDeleteThenDoneSyncs() throws Exception {
        openFromSidebar(app, main, "Edit Folders");
        addRow("Home");
        addRow("Work");
        addRow("Gym");
        assertEquals(List.of("Home", "Work", "Gym"), folderNames());

        // Long press on the first row, then drag it over the second.
        ListView list = main.findViewById(R.id.edit_folders_list_view);
        // Without a measure and layout pass the list has no children with real heights, so
        // `rowHeight` and the touch positions below would be zero or fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        int rowHeight = list.getChildAt(0).getHeight();
        long down = SystemClock.uptimeMillis();
        // The down event lands in the middle of row 0 and the long click starts the drag. Moving
        // to 1.5 row heights puts the finger in the middle of row 1, so the drop swaps the first
        // two entries.
        touch(list, MotionEvent.ACTION_DOWN, 10, rowHeight / 2f, down);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        touch(list, MotionEvent.ACTION_MOVE, 10, rowHeight * 1.5f, down);
        touch(list, MotionEvent.ACTION_UP, 10, rowHeight * 1.5f, down);
        app.settle();
        assertEquals(List.of("Work", "Home", "Gym"), folderNames());

        // A swipe left on the third row shows its rename and delete buttons.
        swipeLeft(list, rowHeight * 2.5f);
        // After the reorder, child 2 holds the third entry, "Gym".
        EditCategoryRow gym = (EditCategoryRow) list.getChildAt(2);
        assertEquals(View.VISIBLE, gym.findViewById(R.id.edit_folders_rename_button).getVisibility());
        gym.findViewById(R.id.edit_folders_rename_button).performClick();
        app.settle();
        EditText name = gym.findViewById(R.id.edit_folders_name_edit);
        name.setText("Pool");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.settle();
        assertEquals(List.of("Work", "Home", "Pool"), folderNames());

        // At 1.5 row heights this swipe targets row 1, which now holds "Home"; deleting it leaves
        // "Work" and "Pool".
        swipeLeft(list, rowHeight * 1.5f);
        ((EditCategoryRow) list.getChildAt(1)).findViewById(R.id.edit_folders_delete_button).performClick();
        app.settle();
        assertEquals(List.of("Work", "Pool"), folderNames());
        // Edits stay local until Done, so uploads are still pending here.
        assertTrue(FolderModel.instance().hasFoldersToUpload());

        // Done starts the upload, which runs off the main thread; the test waits on the model flag
        // and then queries the server with an empty timestamp to list its categories.
        click(R.id.edit_folders_done_button);
        TestSupport.waitFor(() -> !FolderModel.instance().hasFoldersToUpload());
        String onServer = TestSupport.callServerInAppSession("get_categories", "timestamp=");
        assertTrue(onServer.contains("Work") && onServer.contains("Pool"));

        // A folder deleted before an edit session that is cancelled stays, deleted.
        TestSupport.waitFor(() -> !FolderModel.instance().isSyncing());
        Thread.sleep(1100); // the server's timestamps are in whole seconds
        // Deleted outside the editor, before the session begins.
        FolderModel.instance().deleteFolder(FolderModel.instance().getFolderWithName("Pool", false), true, false, true);
        openFromSidebar(app, main, "Edit Folders");
        click(R.id.edit_folders_cancel_button);
        // The second lookup passes `true`, unlike the earlier `false` lookup, and the test expects
        // the folder found there to be marked as not "not deleted". Opening and then cancelling
        // the editor must not restore it.
        assertFalse(FolderModel.instance().getFolderWithName("Pool", true).getNotDeleted());
    }

    /**
     * Every UI click is followed by a settle, so the handlers the click posts have run before the
     * next step.
     */
    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        app.settle();
    }

    @Test
    public void editProjectsCancelPutsBackWhatWasThere() throws Exception {
        // The test waits until the project is uploaded, so that the editor's starting state
        // already holds it as a synced project.
        ProjectModel.instance().addNewProject("Apollo", false, false, false);
        TestSupport.waitFor(() -> !ProjectModel.instance().hasProjectsToUpload());
        app.settle();
        openFromSidebar(app, main, "Edit Projects");
        addRow("Gemini");
        // "Apollo" plus the new "Gemini".
        assertEquals(2, ProjectModel.instance().getProjectsForEditing().size());

        // Cancelling drops "Gemini" and leaves nothing waiting to upload.
        click(R.id.edit_folders_cancel_button);
        assertEquals(1, ProjectModel.instance().getProjectsForEditing().size());
        assertEquals("Apollo", ProjectModel.instance().getProjectsForEditing().get(0).getName());
        assertFalse(ProjectModel.instance().hasProjectsToUpload());

        // A project deleted before the session stays, deleted.
        TestSupport.waitFor(() -> !ProjectModel.instance().isSyncing());
        Thread.sleep(1100); // the server's timestamps are in whole seconds
        ProjectModel.instance().deleteProject(ProjectModel.instance().getProjectWithName("Apollo", false), false, false, true);
        openFromSidebar(app, main, "Edit Projects");
        click(R.id.edit_folders_cancel_button);
        assertTrue(ProjectModel.instance().getProjectWithName("Apollo", true).getDeleted());
    }

    @Test
    public void teamListWithStatusAndAMembersDetails() throws Exception {
        // After opening, the team pane may still be syncing, so the checks below wait for that.
        openFromSidebar(app, main, "Team");
        // The task pane behind it hears no sync broadcasts.
        assertFalse(TestSupport.hasReceiverOf(TaskPane.class));
        // A fresh sign-up has only one team member, the user; waiting for the sync to end keeps a
        // late update from rebinding the list mid-test.
        app.settleUntil(a -> TeamModel.instance().getTeam().size() == 1 && !TeamModel.instance().isSyncing());
        ListView team = main.findViewById(R.id.teamList);
        View row = team.getAdapter().getView(0, null, team);
        assertEquals("Pam", ((TextView) row.findViewById(R.id.teamRowUserName)).getText().toString());

        ((MainActivity) main).onQueryTextChange("nobody");
        app.settle();
        assertEquals(0, team.getAdapter().getCount());
        ((MainActivity) main).onQueryTextChange("");
        shadowOf(main).clickMenuItem(R.id.sort_tasks);
        app.settle();
        assertEquals(1, team.getAdapter().getCount());

        // The details are loaded asynchronously, so the test waits until the time-worked content
        // layout has children before checking that its section is visible.
        team.getAdapter().getView(0, null, team).performClick();
        Activity details = app.settleUntil(a -> a instanceof TeamDetailsActivity);
        app.settleUntil(a -> ((View) a.findViewById(R.id.teamDetailsTimeWorkedContentLayout)) != null
                && ((android.view.ViewGroup) a.findViewById(R.id.teamDetailsTimeWorkedContentLayout)).getChildCount() > 0);
        assertEquals(View.VISIBLE, details.findViewById(R.id.teamDetailsTimeWorkedLayout).getVisibility());

        // A row's click before it has a member opens details without one, which a pull refreshes.
        TeamManager.instance().teamMemberDetailsIfAllowed(null);
        Activity blank = app.settleUntil(a -> a instanceof TeamDetailsActivity && a != details);
        // The content frame's first child is the details view itself.
        TeamDetailsView none = (TeamDetailsView) ((ViewGroup) blank.findViewById(android.R.id.content)).getChildAt(0);
        assertNull(none.getLoadedMember());
        none.onRefresh();
        blank.onBackPressed();
        // The first back leaves the blank details screen and the second leaves the loaded one,
        // returning to the main activity.
        app.settle().onBackPressed();
        main = app.settleUntil(a -> a instanceof MainActivity);

        // Pam online with no task has no task line; once she tracks one here, the same row shows it.
        TimeDoctorTeamUserStatus status = TeamModel.instance().getTeam().get(0).getTimeDoctorTeamUserStatus();
        status.setStatus("online");
        status.setTaskName(null);
        // The status is written straight to the database so that the row's next bind reads the
        // changed values.
        com.garvero.timedoctor.service.model.BaseModel.getDaoSession().update(status);
        // Passing `row` as convertView rebinds the same view, so both checks read the task line of
        // one row.
        assertEquals(View.GONE, team.getAdapter().getView(0, row, team).findViewById(R.id.teamRowUserTask).getVisibility());
        // Starting a task here updates the user's own row without another server sync.
        TaskManager.instance().startTask(TaskModel.instance().addNewTask("Audit", -1, -10), false);
        assertEquals(View.VISIBLE, team.getAdapter().getView(0, row, team).findViewById(R.id.teamRowUserTask).getVisibility());

        // Once left, the team pane hears no sync broadcasts either.
        openFromSidebar(app, main, "Settings");
        // Opening another pane removes the team pane's receiver.
        assertFalse(TestSupport.hasReceiverOf(OptionPaneTeam.class));
    }

    @Test
    public void timeWorkedShowsTheUsersOwnDetails() throws Exception {
        openFromSidebar(app, main, "Time Worked");
        app.settleUntil(a -> ((android.view.ViewGroup) a.findViewById(R.id.teamDetailsTimeWorkedContentLayout)).getChildCount() > 0);
        assertTrue(StartApp.screen(main).contains("Today"));
    }

    @Test
    public void dashboardPostsTheLoginOrShowsNoInternet() throws Exception {
        openFromSidebar(app, main, "Dashboard");
        assertEquals(View.VISIBLE, main.findViewById(R.id.dashboardContent).getVisibility());
        // The login URL the dashboard posts to is compared with a fixed string for the test
        // server.
        assertEquals("https://localhost:8443/v2/login.php", com.garvero.timedoctor.app.TimeDoctorApplication.webDashboardLoginUrl());

        // Leaving for Settings and coming back opens the dashboard again while offline, so it
        // shows the placeholder instead of the content.
        TestSupport.goOffline();
        openFromSidebar(app, main, "Settings");
        openFromSidebar(app, main, "Dashboard");
        assertEquals(View.VISIBLE, main.findViewById(R.id.dashboardNoInternetPlaceholder).getVisibility());
    }

    @Test
    public void feedbackSendsOrAlertsAndTheEmailLinkAttachesTheLogs() throws Exception {
        openFromSidebar(app, main, "Feedback");
        click(R.id.feedbackSendButton);
        assertEquals("Empty feedback", shadowOf(latestDialog()).getTitle().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) main.findViewById(R.id.feedbackEditText)).setText("Works well");
        click(R.id.feedbackSendButton);
        // Sending is asynchronous, so the test settles until the thank-you dialog is the latest
        // one; the field is then expected to be empty.
        app.settleUntil(a -> "Thank you!".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        assertEquals("", ((EditText) main.findViewById(R.id.feedbackEditText)).getText().toString());

        click(R.id.feedbackEmailText);
        // Intents for other packages are only recorded, not started. The last one is a chooser
        // whose `EXTRA_INTENT` is the send intent, and that intent carries the zipped logs as a
        // content Uri under the fixed provider authority.
        Intent chooser = app.externalIntents.get(app.externalIntents.size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.timedoctor.fileprovider", zip.getAuthority());
    }

    @Test
    public void settingsSaveTheFloatieSwitchAndShowTheVersion() throws Exception {
        openFromSidebar(app, main, "Settings");
        Switch floatie = main.findViewById(R.id.settingsFloatieSwitch);
        boolean before = PreferencesManager.getFloatiesOn();
        floatie.performClick();
        assertEquals(!before, PreferencesManager.getFloatiesOn());
        assertEquals("v2.5.0b159", ((TextView) main.findViewById(R.id.settingsAppVersionHint)).getText().toString());
    }
}
