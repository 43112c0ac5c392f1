/*
 * Drives the app's account flows end to end under Robolectric: onboarding, login and its errors,
 * sign-up alone or for a team, silent re-login of a remembered user, company switching, and a
 * session closed on the server. Before each test, setUp starts the server through TestSupport,
 * clears the app's singletons and builds a new StartApp. Each test then clicks and types into
 * views by id and waits with settle or settleUntil for the screen or login state it needs. Its
 * static login and sign-up helpers are also called from BackgroundJobsTest. restart does not call
 * startServer again, so accounts created earlier in a test can still be used after it.
 */
package com.garvero.timedoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garvero.timedoctor.app.frontend.CongratulationsActivity;
import com.garvero.timedoctor.app.frontend.LoginActivity;
import com.garvero.timedoctor.app.frontend.MainActivity;
import com.garvero.timedoctor.app.frontend.SignupActivity;
import com.garvero.timedoctor.service.model.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Replaced by setUp and by restart; the helpers take it as a parameter.
     */
    private StartApp app;
    private String server;

    /**
     * Runs before every test, so singleton state from an earlier test does not carry over.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.resetSingletons();
        app = new StartApp();
    }

    /**
     * Clicks by view id; findViewById returns null for an id not in the current layout, so a call
     * made on the wrong screen fails with a NullPointerException.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the dialog Robolectric recorded last, cast to AlertDialog; it can be one already
     * dismissed, so callers also check isShowing or compare it with an earlier dialog.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** From the onboarding screen of a first run to the login screen, on the stand-in server. */
    static Activity toLogin(StartApp app) throws Exception {
        // A first run starts on the onboarding screen, and skipping it is the shortest way to the
        // login screen.
        Activity front = app.start();
        click(front, R.id.onboardingSkipButton);
        front = app.settleUntil(a -> a instanceof LoginActivity);
        Spinner servers = front.findViewById(R.id.serverPickerSpinner);
        // Looks up "localhost:8443" in the serversArray resource instead of using a fixed
        // position, so the array's order can change; the forgot-password URL checked later is
        // built from this choice.
        servers.setSelection(java.util.Arrays.asList(front.getResources().getStringArray(R.array.serversArray)).indexOf("localhost:8443"));
        // Settles again so the spinner's new selection is handled before the caller types
        // anything.
        return app.settle();
    }

    /**
     * Fills both fields, submits, and waits for the main screen with a logged-in user; the
     * activity passed in must be the login screen currently shown.
     */
    static Activity logIn(StartApp app, Activity login, String email, String password) throws Exception {
        type(login, R.id.loginEmailEditText, email);
        type(login, R.id.loginPasswordEditText, password);
        click(login, R.id.loginSignInButton);
        return app.settleUntil(a -> a instanceof MainActivity && UserModel.instance().isLoggedIn());
    }

    /** A new account through the sign-up screen, then to the main screen. */
    static Activity signUp(StartApp app, String name, String email, String password, String employee) throws Exception {
        Activity front = toLogin(app);
        click(front, R.id.loginCreateButton);
        front = app.settleUntil(a -> a instanceof SignupActivity);
        // A non-null employee switches to team mode first, because the employee e-mail row is only
        // shown there (see signUpInBothModesWithItsErrors).
        if (employee != null) {
            click(front, R.id.signUpTeamButton);
            type(front, R.id.signUpEmployeeEmailEditText, employee);
        }
        type(front, R.id.signUpNameEditText, name);
        type(front, R.id.signUpEmailEditText, email);
        type(front, R.id.signUpPasswordEditText, password);
        click(front, R.id.signUpSignUpButton);
        // A successful sign-up shows the congratulations screen, and its button leads on to the
        // main screen.
        front = app.settleUntil(a -> a instanceof CongratulationsActivity);
        click(front, R.id.congratulationsButton);
        return app.settleUntil(a -> a instanceof MainActivity && UserModel.instance().isLoggedIn());
    }

    static String unique(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    /**
     * Acts as a fresh app launch: it clears the singletons and makes a new StartApp, but leaves
     * the server as it is.
     */
    private void restart() throws Exception {
        TestSupport.resetSingletons();
        app = new StartApp();
    }

    @Test
    public void onboardingPagesLeadToLogin() throws Exception {
        // The first run shows the three-page onboarding with its Next button.
        Activity front = app.start();
        Button next = front.findViewById(R.id.onboardingNextButton);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        // After one Next, the second page dot is at full opacity and the first is dimmed to 0.5.
        assertEquals(1f, front.findViewById(R.id.onboardingDot2).getAlpha(), 0f);
        assertEquals(0.5f, front.findViewById(R.id.onboardingDot1).getAlpha(), 0f);
        next.performClick();
        // On the last page the same button reads Sign In, and one more click leads to the login
        // screen.
        assertEquals("Sign In", next.getText().toString());
        next.performClick();
        assertTrue(app.settle() instanceof LoginActivity);

        // Checks the same outcome a second time from a fresh start, this time through the Skip
        // button.
        restart();
        click(app.start(), R.id.onboardingSkipButton);
        assertTrue(app.settle() instanceof LoginActivity);
    }

    @Test
    public void logInWithItsErrorsAndForgotPassword() throws Exception {
        String email = unique("gus");
        // Creates an account, then logs out and waits for the login screen with no user, which
        // leaves a known account to log in with.
        Activity front = signUp(app, "Gus", email, "secret", null);
        UserModel.instance().logout(false);
        front = app.settleUntil(a -> a instanceof LoginActivity && !UserModel.instance().isLoggedIn());

        type(front, R.id.loginEmailEditText, "");
        type(front, R.id.loginPasswordEditText, "");
        // With both fields empty, sign-in only sets an error text on each field.
        click(front, R.id.loginSignInButton);
        assertEquals("Please enter your e-mail.", ((EditText) front.findViewById(R.id.loginEmailEditText)).getError().toString());
        assertEquals("Please enter your password.", ((EditText) front.findViewById(R.id.loginPasswordEditText)).getError().toString());

        type(front, R.id.loginEmailEditText, email);
        type(front, R.id.loginPasswordEditText, "wrong");
        click(front, R.id.loginSignInButton);
        // front is reassigned in this method, so the lambda needs this effectively final copy.
        Activity login = front;
        // Waits for the error dialog and for the sign-in button to be enabled again, which marks
        // the end of the request.
        app.settleUntil(a -> latestDialog() != null && latestDialog().isShowing() && login.findViewById(R.id.loginSignInButton).isEnabled());
        assertTrue(latestDialog().findViewById(android.R.id.message).toString().length() > 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The user leaves while the login runs and comes back after its answer.
        AlertDialog answered = latestDialog();
        // The password field still holds "wrong", so this attempt also ends in an error dialog.
        click(front, R.id.loginSignInButton);
        app.background();
        // A dialog different from the one already answered means the reply arrived while the app
        // was in the background.
        app.settleUntil(a -> latestDialog() != answered);
        app.foreground();
        // After the return to the foreground the button is enabled again, so the reply was handled
        // even though it came in the background.
        assertTrue(front.findViewById(R.id.loginSignInButton).isEnabled());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        click(front, R.id.loginForgotPasswordButton);
        app.settle();
        // Opening the forgot-password page is recorded in StartApp's externalIntents, and the last
        // entry is the one just sent.
        Intent browser = app.externalIntents.get(app.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://login.localhost:8443/v2/forgot_password.php", browser.getDataString());

        front = logIn(app, front, email, "secret");
        // A logged-in user lands on the Inbox.
        assertEquals("Inbox", ((MainActivity) front).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void signUpInBothModesWithItsErrors() throws Exception {
        Activity front = toLogin(app);
        click(front, R.id.loginCreateButton);
        front = app.settleUntil(a -> a instanceof SignupActivity);
        // The employee e-mail row starts hidden, the team button shows it, and the myself button
        // hides it again.
        View employeeRow = front.findViewById(R.id.signUpEmployeeEmailLayout);
        assertEquals(View.GONE, employeeRow.getVisibility());
        click(front, R.id.signUpTeamButton);
        assertEquals(View.VISIBLE, employeeRow.getVisibility());
        click(front, R.id.signUpMyselfButton);
        assertEquals(View.GONE, employeeRow.getVisibility());

        // Submitting the empty form marks the name, e-mail and password fields with errors.
        click(front, R.id.signUpSignUpButton);
        assertNotNull(((EditText) front.findViewById(R.id.signUpNameEditText)).getError());
        assertNotNull(((EditText) front.findViewById(R.id.signUpEmailEditText)).getError());
        assertNotNull(((EditText) front.findViewById(R.id.signUpPasswordEditText)).getError());

        // A team sign-up names an employee by e-mail, and the user who signs up is then logged in
        // as admin.
        restart();
        String employee = unique("ida");
        signUp(app, "Hal", unique("hal"), "secret", employee);
        assertTrue(UserModel.instance().isLoggedInAsAdmin());
    }

    @Test
    public void aRememberedUserIsLoggedInSilentlyAlsoOffline() throws Exception {
        String email = unique("jon");
        signUp(app, "Jon", email, "secret", null);
        // Kept so the test can check that the silent login restores the same user.
        int userId = UserModel.instance().getActualUserId();

        restart();
        // No credentials are typed, so reaching MainActivity after the restart shows that the
        // remembered user was logged in.
        app.start();
        app.settleUntil(a -> a instanceof MainActivity);
        assertEquals(userId, UserModel.instance().getActualUserId());

        restart();
        // After TestSupport.goOffline the app still opens MainActivity, in offline mode and with
        // the stored user's e-mail.
        TestSupport.goOffline();
        app.start();
        app.settleUntil(a -> a instanceof MainActivity);
        assertTrue(UserModel.instance().isInOfflineMode());
        assertEquals(email, UserModel.instance().getCurrentActiveUser().getEmail());
    }

    @Test
    public void signOutAndSwitchCompanyFromTheUserHeader() throws Exception {
        // Kim signs up alone, and Lou then signs up in team mode naming Kim as employee, which
        // gives Kim a second company.
        String kim = unique("kim");
        signUp(app, "Kim", kim, "secret", null);
        UserModel.instance().logout(false);
        app.settleUntil(a -> a instanceof LoginActivity && !UserModel.instance().isLoggedIn());
        restart();
        signUp(app, "Lou", unique("lou"), "secret", kim);
        UserModel.instance().logout(false);
        Activity front = app.settleUntil(a -> a instanceof LoginActivity && !UserModel.instance().isLoggedIn());

        front = logIn(app, front, kim, "secret");
        // Kim's own company is the active one after her login.
        assertEquals("Kim's company", UserModel.instance().getCurrentActiveUser().getTimeDoctorCompany().getName());
        click(front, R.id.sidebarUserHeaderView);
        ListView companies = front.findViewById(R.id.userHeaderViewCompaniesList);
        // With two companies, the header's list has three entries.
        assertEquals(3, companies.getAdapter().getCount());
        // Position 1 makes Lou's company the active one while the user stays logged in.
        companies.performItemClick(null, 1, 1);
        app.settleUntil(a -> a instanceof MainActivity && UserModel.instance().isLoggedIn()
                && "Lou's company".equals(UserModel.instance().getCurrentActiveUser().getTimeDoctorCompany().getName()));

        // Takes the activity on screen after the switch, because the header to click belongs to
        // it.
        front = app.settle();
        click(front, R.id.sidebarUserHeaderView);
        companies = front.findViewById(R.id.userHeaderViewCompaniesList);
        // Position 2 ends on the login screen with no user logged in.
        companies.performItemClick(null, 2, 2);
        app.settleUntil(a -> a instanceof LoginActivity && !UserModel.instance().isLoggedIn());
    }

    @Test
    public void aForgottenSessionLogsOutAfterThePopup() throws Exception {
        signUp(app, "Max", unique("max"), "secret", null);

        // Logs the app's session out directly on the server; the reply contains logout="1".
        assertTrue(TestSupport.callServerInAppSession("logout", "").contains("logout=\"1\""));

        // The next sync meets the closed session and the app shows a popup; confirming it leads to
        // the login screen and clears the current user.
        com.garvero.timedoctor.service.managers.ModelManager.instance().syncFoldersProjectsAndTasks();
        app.settleUntil(a -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settleUntil(a -> a instanceof LoginActivity && !UserModel.instance().isLoggedIn());
        assertNull(UserModel.instance().getCurrentActiveUser());
    }
}
