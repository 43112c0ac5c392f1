/*
 * Robolectric tests that use the live test server through `WebClient` and the model singletons,
 * with no activities. Setup resets the singletons, points `ServerManager` at the started server,
 * initializes `ModelManager`, and registers one local receiver that records each login,
 * login-failure and session-dropped broadcast. The helpers sign up through a `WebClient` callback,
 * log in and wait both for a broadcast and for model syncing to end, and log out. Each test chains
 * these helpers and then checks the returned status codes, the synced model data or the server's
 * replies.
 */
package com.garvero.timedoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.ModelManager;
import com.garvero.timedoctor.service.managers.ServerManager;
import com.garvero.timedoctor.service.model.CompanyModel;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TaskModel;
import com.garvero.timedoctor.service.model.TeamModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorProject;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTeamUser;
import com.garvero.timedoctor.service.webclient.WebClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Each entry is the action followed by its failure code, such as `UserModel.USER_LOGGED_IN +
     * 0` for a successful login.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Callbacks store here under the email or the API method name; the value is the status
     * followed by the error text or the response.
     */
    private final HashMap<String, Object[]> responses = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ServerManager.instance().setCurrentServer(TestSupport.startServer());
        // Runs after the server is set, so the models talk to the test server.
        ModelManager.init();
        IntentFilter filter = new IntentFilter(UserModel.USER_LOGGED_IN);
        filter.addAction(UserModel.USER_FAILED_TO_LOGIN);
        filter.addAction(WebClient.SESSION_DROPPED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // `getIntExtra` defaults to 0, so broadcasts without a failure code end in "0".
                broadcasts.add(intent.getAction() + intent.getIntExtra(UserModel.USER_FAILED_TO_LOGIN_CODE, 0));
            }
        }, filter);
    }

    /**
     * Removing the entry lets a second sign-up with the same email wait for its own reply;
     * otherwise `containsKey` would already be true.
     */
    private Object[] signUp(String name, String email, String password, String employee) throws Exception {
        WebClient.instance().uploadUser(name, password, email, employee,
                (request, response, method, status, error) -> responses.put(email, new Object[]{status, error}));
        TestSupport.waitFor(() -> responses.containsKey(email));
        return responses.remove(email);
    }

    /**
     * Clearing first makes `broadcasts.get(0)` this login's own outcome. The wait also covers the
     * models' first sync, so the tests read data after it is stored.
     */
    private void logIn(String email, String password) throws Exception {
        broadcasts.clear();
        UserModel.instance().login(email, password);
        TestSupport.waitFor(() -> !broadcasts.isEmpty() && !ModelManager.instance().getModelsAreSyncing());
    }

    private void logOut() throws Exception {
        UserModel.instance().logout(false);
        TestSupport.waitFor(() -> !UserModel.instance().isLoggedIn());
    }

    /**
     * `System.nanoTime()` differs between calls, so each test user gets a new address.
     */
    private static String unique(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    @Test
    public void signUpThenLogInAndTheFailures() throws Exception {
        String email = unique("ann");
        // Status 2 marks a successful sign-up; a repeat with the same email returns 5 and an
        // "already exists" error.
        assertEquals(2, signUp("Ann", email, "secret", null)[0]);
        Object[] again = signUp("Ann", email, "other", null);
        assertEquals(5, again[0]);
        assertTrue(((String) again[1]).contains("already exists"));

        // A wrong password broadcasts the login failure with code 5 and leaves the user logged
        // out.
        logIn(email, "wrong");
        assertEquals(UserModel.USER_FAILED_TO_LOGIN + 5, broadcasts.get(0));
        assertFalse(UserModel.instance().isLoggedIn());

        logIn(email, "secret");
        assertEquals(UserModel.USER_LOGGED_IN + 0, broadcasts.get(0));
        assertEquals(email, UserModel.instance().getCurrentActiveUser().getEmail());
        // A sign-up also creates the user's first company, named after the user.
        assertEquals("Ann's company", CompanyModel.instance().getCompanies(UserModel.instance().getActualUserId()).get(0).getName());
    }

    @Test
    public void tasksAndProjectsReachTheServerAndComeBack() throws Exception {
        String email = unique("bob");
        signUp("Bob", email, "secret", null);
        logIn(email, "secret");
        TimeDoctorProject project = ProjectModel.instance().addNewProject("Apollo", false, false, false);
        TimeDoctorTask task = TaskModel.instance().addNewTask("Launch", project.getDbId(), -10);
        // Both items must have server ids and no task uploads pending before logging out;
        // otherwise the later download could miss them.
        TestSupport.waitFor(() -> task.getDbId() > 0 && project.getDbId() > 0 && !TaskModel.instance().hasTasksToUpload());

        logOut();
        // Logging out clears local tasks, so the task can only come back from the server.
        assertFalse(TaskModel.instance().hasTasksWithName("Launch"));
        logIn(email, "secret");
        TestSupport.waitFor(() -> TaskModel.instance().hasTasksWithName("Launch"));
        TimeDoctorTask downloaded = TaskModel.instance().findTaskWithDbId(task.getDbId());
        assertEquals(project.getDbId(), downloaded.getProjectId().intValue());
        assertEquals("Apollo", ProjectModel.instance().getProjectNameByDbId(project.getDbId()));
    }

    @Test
    public void finishedTimeIsUploadedAndCountedInTheTotals() throws Exception {
        String email = unique("cid");
        signUp("Cid", email, "secret", null);
        logIn(email, "secret");
        TimeDoctorTask task = TaskModel.instance().addNewTask("Measure", -1, -10);
        TimeTrackingModel.instance().startWorkingOnTask(task);
        // Sleeping 2100 ms leaves a margin above the 2000 that the weekly and monthly totals must
        // reach.
        Thread.sleep(2100);
        TimeTrackingModel.instance().finishWorking();
        TestSupport.waitFor(() -> !TimeTrackingModel.instance().isSyncing());

        logOut();
        logIn(email, "secret");
        // The totals are filled from the server after login, so the test waits until the monthly
        // one is set.
        TestSupport.waitFor(() -> TimeTrackingModel.instance().getTotalTimeForThisMonth() > 0);
        assertTrue(TimeTrackingModel.instance().getTotalTimeForThisWeek() >= 2000);
        assertTrue(TimeTrackingModel.instance().getTotalTimeForThisMonth() >= 2000);
    }

    @Test
    public void teamShowsTheOtherMembersStatusAndTimes() throws Exception {
        String admin = unique("dee");
        String employee = unique("eve");
        // The admin's sign-up is given the employee's address before that employee signs up.
        signUp("Dee", admin, "secret", employee);
        signUp("Eve", employee, "secret", null);

        logIn(employee, "secret");
        int employeeId = UserModel.instance().getActualUserId();
        TimeDoctorTask task = TaskModel.instance().addNewTask("Inventory", -1, -10);
        // Work is started but not finished, so the employee's status should show as online with
        // this task.
        TimeTrackingModel.instance().startWorkingOnTask(task);
        TestSupport.waitFor(() -> task.getDbId() > 0 && !TimeTrackingModel.instance().isSyncing());
        // Pushes the tracked time to the server before logout.
        ModelManager.instance().syncTrackedTime();
        TestSupport.waitFor(() -> !TimeTrackingModel.instance().isSyncing());
        logOut();

        logIn(admin, "secret");
        // The admin's team sync should include the employee's status and current task name.
        ModelManager.instance().syncTeam();
        TestSupport.waitFor(() -> TeamModel.instance().findTeamUserWithDbId(employeeId, false) != null
                && !TeamModel.instance().isSyncing());
        TimeDoctorTeamUser member = TeamModel.instance().findTeamUserWithDbId(employeeId, false);
        assertEquals("Eve", member.getName());
        assertEquals("online", member.getTimeDoctorTeamUserStatus().getStatus());
        assertEquals("Inventory", member.getTimeDoctorTeamUserStatus().getTaskName());

        // The reply is keyed by method name; it holds the status and the response map, whose first
        // top task should be the one tracked.
        WebClient.instance().requestTeamDetails(employeeId, (request, response, method, status, error) -> responses.put(method, new Object[]{status, response}));
        TestSupport.waitFor(() -> responses.containsKey("get_team_details"));
        @SuppressWarnings("unchecked")
        HashMap<String, String> details = (HashMap<String, String>) responses.get("get_team_details")[1];
        assertEquals(2, responses.get("get_team_details")[0]);
        assertNotNull(details.get("time_worked_today"));
        assertEquals("Inventory", details.get("top_task_name[0]"));
    }

    @Test
    public void afterLogoutTheServerRefusesTheSession() throws Exception {
        String email = unique("fay");
        signUp("Fay", email, "secret", null);
        logIn(email, "secret");
        logOut();

        // After logout the call is made with an empty parameter map.
        WebClient.instance().performApiCallWithMultipleParams("get_tasks3", new HashMap<String, String>(),
                (request, response, method, status, error) -> responses.put(method, new Object[]{status, response.get("auth")}));
        TestSupport.waitFor(() -> responses.containsKey("get_tasks3"));
        // The server answers with auth "0" and status 5, and the client then broadcasts
        // `SESSION_DROPPED` without a failure code.
        assertEquals("0", responses.get("get_tasks3")[1]);
        assertEquals(5, responses.get("get_tasks3")[0]);
        assertTrue(broadcasts.contains(WebClient.SESSION_DROPPED + 0));
    }
}
