/*
 * Shows the login form and sends the trimmed email and password to LoginManager. The form stays
 * locked until a local broadcast reports that the login succeeded or failed. A server spinner,
 * shown only when manual server selection is allowed, changes the current server and fills in the
 * saved credentials again. On its first resume the activity fills in the last active user's
 * credentials and moves the spinner to the current server. After that, resumes leave the fields as
 * they are.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.app.managers.LoginManager;
import com.garvero.timedoctor.service.managers.NotificationManager;
import com.garvero.timedoctor.service.managers.ServerManager;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.utils.DeviceHelper;
import com.garvero.timedoctor.utils.KeyboardHelper;

import java.util.Arrays;

/**
 * Activity that shows the login screen.
 */
public class LoginActivity extends TimeDoctorActivity {
    /**
     * Bundle key under which onSaveInstanceState stores the email text and onRestoreInstanceState
     * reads it back.
     */
    public static final String LOGIN_EMAIL = "login_email";

    /**
     * Bundle key for the password text, paired with LOGIN_EMAIL in the same save and restore
     * methods.
     */
    public static final String LOGIN_PASSWORD = "login_password";

    /**
     * Starts true and is cleared on the first onResume, so the prefill and spinner sync run once
     * per instance and never overwrite what the user typed later.
     */
    private boolean mFirstResume = true;

    // components
    private LinearLayout mLoginHeaderLayout;

    private LinearLayout mLoginRootLayout;

    private Button mCreateButton;

    private EditText mEmailEditText;

    private Button mForgotPasswordButton;

    private EditText mPassEditText;

    private ProgressBar mProgress;

    private CheckBox mRememberMeBox;

    private Spinner mServerSelectionSpinner;

    private Button mSignInButton;

    private TextView mCreatePrompt;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mLoginHeaderLayout = (LinearLayout) findViewById(R.id.loginHeaderLayout);
        mLoginRootLayout = (LinearLayout) findViewById(R.id.loginRootLayout);
        // The root layout is also where the Enter handler sends focus after a submit.
        mLoginRootLayout.requestFocus();
        mCreateButton = (Button) findViewById(R.id.loginCreateButton);
        mEmailEditText = (EditText) findViewById(R.id.loginEmailEditText);
        mForgotPasswordButton = (Button) findViewById(R.id.loginForgotPasswordButton);
        mPassEditText = (EditText) findViewById(R.id.loginPasswordEditText);
        mProgress = (ProgressBar) findViewById(R.id.loginProgress);
        mRememberMeBox = (CheckBox) findViewById(R.id.loginRememberMeBox);
        mSignInButton = (Button) findViewById(R.id.loginSignInButton);
        mCreatePrompt = (TextView) findViewById(R.id.loginCreatePrompt);

        // Enter on the password field submits the form, the same as tapping the sign-in button.
        mPassEditText.setOnKeyListener(new OnDoneButtonKeyListener());
        mSignInButton.setOnClickListener(new OnSignInButtonClick());
        mCreateButton.setOnClickListener(new OnCreateButtonClick());
        mForgotPasswordButton.setOnClickListener(new OnForgotPasswordButtonClick());

        mServerSelectionSpinner = (Spinner) findViewById(R.id.serverPickerSpinner);
        mServerSelectionSpinner.setOnItemSelectedListener(new ServerSelectionListener());
        // The spinner is created and wired even when hidden, so onResume still sets its selection.
        mServerSelectionSpinner.setVisibility(TestingManager.isManualServerSelectionAllowed() ? View.VISIBLE : View.GONE);

        // Puts one leading space before the checkbox label to separate it from the box.
        mRememberMeBox.setText(" " + mRememberMeBox.getText());

        // Only tablets are set to follow the sensor; on other devices the requested orientation is
        // not changed here.
        if (DeviceHelper.isRunningOnTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Branded builds hide both the create-account button and its prompt, so sign-up cannot be
        // reached from this screen.
        if (TimeDoctorApplication.isBranded()) {
            mCreateButton.setVisibility(View.GONE);
            mCreatePrompt.setVisibility(View.GONE);
        }

        // A touch on the header hides the soft keyboard.
        installKeyboardHidingTouchDetector();

        // Registered here and unregistered in onDestroy, so a login result that arrives while
        // this activity is in the background still ends the progress mode.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_FAILED_TO_LOGIN);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes return here, keeping any text the user has typed.
        if (!mFirstResume) {
            return;
        }

        mFirstResume = false;

        LoginManager.instance().prePopulateLastActiveUserCredentials(mEmailEditText, mPassEditText, false);

        // Finds the current server's position in the serversArray resource; indexOf gives -1 when
        // that server is not in the list.
        mServerSelectionSpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.serversArray)).
                indexOf(ServerManager.instance().getCurrentServer()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, and also cancels the notification held by
        // NotificationManager.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
        NotificationManager.instance().cancelCurrentSystemNotification();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    private void installKeyboardHidingTouchDetector() {
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                KeyboardHelper.dismissKeyboard();

                // Returning true consumes the touch, so the header gets no further touch handling.
                return true;
            }
        };

        mLoginHeaderLayout.setOnTouchListener(touchListener);
    }

    /**
     * Both values are trimmed, so whitespace-only input counts as empty. For example, a password
     * of three spaces becomes "" and gets the no-password error. Login starts only when both
     * values are non-empty. Otherwise each empty field gets its own error, and both can be flagged
     * at once.
     */
    private void startLoggingIn() {
        String login = mEmailEditText.getText().toString().trim();
        String password = mPassEditText.getText().toString().trim();

        if (!login.isEmpty() && !password.isEmpty()) {
            // The form is locked before the request starts, so a result broadcast only ever
            // unlocks a form that is already locked.
            setInProgressMode(true);
            LoginManager.instance().startLoggingIn(login, password);
        }
        else {
            if (login.isEmpty()) {
                mEmailEditText.setError(getResources().getString(R.string.signInErrorNoLogin));
            }

            if (password.isEmpty()) {
                mPassEditText.setError(getResources().getString(R.string.signInErrorNoPassword));
            }
        }
    }

    /**
     * True shows the progress bar and disables every input. False hides the bar with GONE and
     * enables them all again.
     */
    private void setInProgressMode(final boolean inProgressMode) {
        mProgress.setVisibility(inProgressMode ? View.VISIBLE : View.GONE);
        mEmailEditText.setEnabled(!inProgressMode);
        mPassEditText.setEnabled(!inProgressMode);
        mCreateButton.setEnabled(!inProgressMode);
        mSignInButton.setEnabled(!inProgressMode);
        mServerSelectionSpinner.setEnabled(!inProgressMode);
        mForgotPasswordButton.setEnabled(!inProgressMode);
        mRememberMeBox.setEnabled(!inProgressMode);
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Raw field text is saved, not the trimmed values that startLoggingIn uses.
        savedInstanceState.putString(LOGIN_EMAIL, mEmailEditText.getText().toString());
        savedInstanceState.putString(LOGIN_PASSWORD, mPassEditText.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An empty string is the default when the key is missing from the bundle.
        mEmailEditText.setText(savedInstanceState.getString(LOGIN_EMAIL, ""));
        mPassEditText.setText(savedInstanceState.getString(LOGIN_PASSWORD, ""));
    }

    /**
     * Success and failure are handled the same way: the form is unlocked. Any screen change after
     * a successful login is not done here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the two actions in the registered filter reach this switch.
            switch (intent.getAction()) {
                case UserModel.USER_LOGGED_IN:
                case UserModel.USER_FAILED_TO_LOGIN:
                    setInProgressMode(false);
                    break;
            }
        }
    };

    private class OnForgotPasswordButtonClick implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Opens the forgot-password URL with whichever app handles an ACTION_VIEW intent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(TimeDoctorApplication.forgotPasswordUrl()));
            startActivity(intent);
        }
    }

    private class OnDoneButtonKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            // Acts only on the key-down event of Enter, so one press submits once. Other keys, and
            // the matching key-up, return false and are handled normally.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    KeyboardHelper.dismissKeyboard();
                    // Focus goes back to the root layout after the keyboard is hidden, so neither
                    // field stays focused while the login runs.
                    mLoginRootLayout.requestFocus();

                    startLoggingIn();
                    return true;
                }
            }

            return false;
        }
    }

    private class OnSignInButtonClick implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            startLoggingIn();
        }
    }

    private class OnCreateButtonClick implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            ActivityManager.instance().proceedToSignUp();
        }
    }

    private class ServerSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The selected item's text becomes the current server. The credential fields are then
            // refilled with that server now current.
            ServerManager.instance().setCurrentServer(parent.getItemAtPosition(position).toString());
            LoginManager.instance().prePopulateLastActiveUserCredentials(mEmailEditText, mPassEditText, false);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
            // With nothing selected, a fixed default host is set as the current server.
            ServerManager.instance().setCurrentServer("api.tracker.example");
        }
    }
}
