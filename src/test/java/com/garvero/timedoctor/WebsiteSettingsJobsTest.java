/*
 * Sets up accounts and website settings on the local test API server, then logs into the app and
 * checks how the app acts on them. post form-encodes key/value pairs. createAccount registers
 * users, optionally linking an employee email. website saves settings and expects "Saved". One
 * test links an Asana app, whose tasks are listed, tracked and opened in a browser. The other
 * checks a forced project choice, mobile tracking turned off for a member, and the sign-in error
 * for an inactive member.
 */
package com.garvero.timedoctor;

import static com.garvero.timedoctor.AccountJobsTest.click;
import static com.garvero.timedoctor.AccountJobsTest.latestDialog;
import static com.garvero.timedoctor.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvero.timedoctor.app.frontend.AddNewTaskActivity;
import com.garvero.timedoctor.app.frontend.LoginActivity;
import com.garvero.timedoctor.app.frontend.MainActivity;
import com.garvero.timedoctor.app.frontend.StartTaskActivity;
import com.garvero.timedoctor.service.managers.IntegrationManager;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/** What the company's admin and the user set on the website, as the app then meets it. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteSettingsJobsTest {

    /**
     * Created fresh for each test in setUp, after the statics reset.
     */
    private StartApp app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetSingletons();
        app = new StartApp();
    }

    /** A form POST to the stand-in, as a browser or another client would send it. */
    private static String post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        return TestSupport.post(path, null, body.toString());
    }

    /**
     * The arguments are name and email, plus an optional employee email. The form is cut to its
     * first six entries when there is no employee, so employee_email is sent only when given. The
     * server must answer with result="1".
     */
    private static void createAccount(String... nameEmailAndEmployee) throws Exception {
        String[] form = {"name", nameEmailAndEmployee[0], "email", nameEmailAndEmployee[1], "passwd", "secret", "employee_email", null};
        form[7] = nameEmailAndEmployee.length > 2 ? nameEmailAndEmployee[2] : null;
        assertTrue(post("/v2/api/execute.php?method=create_user", java.util.Arrays.copyOf(form, form[7] == null ? 6 : 8)).contains("result=\"1\""));
    }

    /**
     * The settings page must answer "Saved", ignoring surrounding whitespace.
     */
    private static void website(String... pairs) throws Exception {
        assertEquals("Saved", post("/v2/settings.php", pairs).trim());
    }

    @Test
    public void aLinkedAppsTasksAreListedTrackedAndOpened() throws Exception {
        Activity login = AccountJobsTest.toLogin(app);
        String email = AccountJobsTest.unique("ria");
        createAccount("Ria", email);
        // The icon is sent as the Base64 of the app's own link drawable, so the app has image data
        // to decode.
        String icon = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/res/drawable/integrations_icon_link_dark.png")));
        website("email", email, "password", "secret", "app", "asana", "icon", icon,
                "task_name[0]", "Fix login", "task_link[0]", "https://asana.example/0/1",
                "task_name[1]", "Plan sprint", "task_link[1]", "https://asana.example/0/2");
        Activity main = AccountJobsTest.logIn(app, login, email, "secret");
        // After login the app holds a bitmap for the "asana" integration.
        assertNotNull(IntegrationManager.getIntegrationIconBitmap("asana"));

        TaskJobsTest.openFromSidebar(app, main, "Asana");
        TestSupport.waitFor(() -> TaskModel.instance().hasTasksWithName("Plan sprint"));
        main = app.settle();
        assertEquals("Asana", ((MainActivity) main).getSupportActionBar().getTitle().toString());
        ImageButton link = TaskJobsTest.row(main, "Fix login").findViewById(R.id.taskRowCheckButton);
        // A linked task's check button shows the link icon instead of a completion tick.
        assertEquals(R.drawable.integrations_icon_link_dark, shadowOf(link.getDrawable()).getCreatedFromResId());
        // row() throws if "Plan sprint" is not listed, so this line asserts that it is.
        TaskJobsTest.row(main, "Plan sprint");

        TaskJobsTest.row(main, "Fix login").findViewById(R.id.taskRowStartButton).performClick();
        Activity selector = app.settleUntil(a -> a instanceof StartTaskActivity);
        click(selector, R.id.startTask2HoursTimeIntervalButton);
        main = app.settleUntil(a -> a instanceof MainActivity);
        assertEquals("Fix login", TaskModel.instance().findTaskWithDbId(TimeTrackingModel.instance().getCurrentTaskId()).getName());

        // Clearing the recorded intents leaves only those caused by the next click.
        app.externalIntents.clear();
        // On a linked task the check button opens the task's link with a VIEW intent instead of
        // completing it.
        TaskJobsTest.row(main, "Fix login").findViewById(R.id.taskRowCheckButton).performClick();
        app.settle();
        assertTrue(app.externalIntents.stream().anyMatch(browser -> Intent.ACTION_VIEW.equals(browser.getAction())
                && "https://asana.example/0/1".equals(browser.getDataString())));
    }

    @Test
    public void forcedProjectsMobileTimeOffAndAnInactiveMember() throws Exception {
        Activity login = AccountJobsTest.toLogin(app);
        String admin = AccountJobsTest.unique("ada"), member = AccountJobsTest.unique("bo");
        // Ada's account names Bo as an employee, so Ada's settings below apply to Bo.
        createAccount("Ada", admin, member);
        createAccount("Bo", member);
        website("email", admin, "password", "secret", "force_project", "1");
        Activity main = AccountJobsTest.logIn(app, login, member, "secret");

        ProjectModel.instance().addNewProject("Apollo", false, false, false);
        main.findViewById(R.id.floatingAddTaskButton).performClick();
        Activity add = app.settleUntil(a -> a instanceof AddNewTaskActivity);
        TextView hint = add.findViewById(R.id.addNewTaskProjectHint);
        type(add, R.id.addNewTaskName, "Budget");
        shadowOf(add).clickMenuItem(R.id.action_done);
        app.settle();
        // With a project forced, done without a project shows this message and turns the project
        // hint opaque red (ARGB 0xffff0000).
        assertEquals("Please choose a project for the task.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0xffff0000, hint.getCurrentTextColor());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) add.findViewById(R.id.addNewTaskProjectSpinner)).setSelection(1);
        shadowOf(add).clickMenuItem(R.id.action_done);
        main = app.settleUntil(a -> a instanceof MainActivity);
        assertTrue(TaskModel.instance().hasTasksWithName("Budget"));
        // Waits until the task is on the server, because the next login must fetch it from there.
        TestSupport.waitFor(() -> !TaskModel.instance().hasTasksToUpload() && !TaskModel.instance().isSyncing());

        // Tracking is turned off for the member. The app only learns of it on the next login.
        website("email", admin, "password", "secret", "member", member, "is_track", "0");
        UserModel.instance().logout(false);
        main = AccountJobsTest.logIn(app, app.settleUntil(a -> a instanceof LoginActivity && !UserModel.instance().isLoggedIn()), member, "secret");
        TestSupport.waitFor(() -> TaskModel.instance().hasTasksWithName("Budget"));
        main = app.settle();
        // With tracking off, the row's start button is hidden and the footer shows its
        // tracking-disabled status.
        assertEquals(View.GONE, TaskJobsTest.row(main, "Budget").findViewById(R.id.taskRowStartButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.taskFooterStatusViewTrackingDisabled).getVisibility());
        main.findViewById(R.id.floatingAddTaskButton).performClick();
        add = app.settleUntil(a -> a instanceof AddNewTaskActivity);
        // The add screen hides its start button too; it is closed without saving.
        assertEquals(View.GONE, add.findViewById(R.id.addNewTaskStartButton).getVisibility());
        add.finish();

        // The member is set inactive, so the next sign-in must be refused.
        website("email", admin, "password", "secret", "member", member, "active", "0");
        UserModel.instance().logout(false);
        Activity back = app.settleUntil(a -> a instanceof LoginActivity && !UserModel.instance().isLoggedIn());
        type(back, R.id.loginEmailEditText, member);
        type(back, R.id.loginPasswordEditText, "secret");
        click(back, R.id.loginSignInButton);
        // Waits until the error dialog is showing and the sign-in button is enabled again, which
        // means the attempt has finished.
        app.settleUntil(a -> latestDialog() != null && latestDialog().isShowing() && back.findViewById(R.id.loginSignInButton).isEnabled());
        assertEquals("Your account has been deactivated.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
