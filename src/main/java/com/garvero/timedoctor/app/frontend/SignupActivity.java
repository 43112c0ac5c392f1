/*
 * Sign-up screen that collects name, email, password and, in team mode, an employee email, then
 * uploads the user through WebClient. The activity is its own WebClientListener. Status 2 hands
 * the same email and password to LoginManager, and the outcome comes back as a USER_LOGGED_IN or
 * USER_FAILED_TO_LOGIN local broadcast, heard only between onResume and onPause. The form stays
 * disabled from the upload until an error popup or one of those broadcasts. mTeamMode holds the
 * myself/team choice, updateForCurrentMode sets every view that depends on it, and field text and
 * mode survive recreation through the saved-state bundle.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.app.managers.LoginManager;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.webclient.WebClient;
import com.garvero.timedoctor.service.webclient.WebClientListener;
import com.garvero.timedoctor.utils.DeviceHelper;
import com.garvero.timedoctor.utils.KeyboardHelper;
import com.garvero.timedoctor.utils.PopupHelper;

import java.util.HashMap;

public class SignupActivity extends TimeDoctorActivity implements WebClientListener {

    /**
     * Keys under which onSaveInstanceState stores the field text and mode.
     */
    public static final String SIGNUP_NAME = "signup_name";
    public static final String SIGNUP_EMAIL = "signup_email";
    public static final String SIGNUP_PASSWORD = "signup_password";
    public static final String SIGNUP_EMAIL_EMPLOYEE = "signup_email_employee";
    public static final String SIGNUP_TEAM_MODE = "signup_team_mode";

    private EditText mEmailEditText;
    private EditText mEmployeeEmailEditText;
    private EditText mNameEditText;
    private EditText mPassEditText;

    private ProgressBar mProgress;

    private Button mSignUpButton;
    private Button mMyselfButton;
    private Button mTeamButton;

    private LinearLayout mEmployeeEmailLayout;

    private View mMyselfBorderView;
    private View mTeamBorderView;

    private LinearLayout mHeaderLayout;
    private LinearLayout mRootLayout;

    /**
     * Trimmed copies of the fields taken in startSigningUp. mEmail and mPassword are still needed
     * in receiveApiResponse to log in, and all four are cleared there.
     */
    private String mEmail;
    private String mEmployeeEmail;
    private String mPassword;
    private String mName;

    /**
     * false means signing up for myself; true means team mode, which shows the employee email
     * field.
     */
    private boolean mTeamMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mHeaderLayout = (LinearLayout) findViewById(R.id.signUpHeaderLayout);
        mRootLayout = (LinearLayout) findViewById(R.id.signUpRootLayout);
        // Focus goes to the root layout rather than a field; the Enter key handler does the same
        // before signing up.
        mRootLayout.requestFocus();

        mEmailEditText = (EditText) findViewById(R.id.signUpEmailEditText);
        mEmployeeEmailEditText = (EditText) findViewById(R.id.signUpEmployeeEmailEditText);
        mNameEditText = (EditText) findViewById(R.id.signUpNameEditText);
        mPassEditText = (EditText) findViewById(R.id.signUpPasswordEditText);
        mProgress = (ProgressBar) findViewById(R.id.signUpProgress);
        mSignUpButton = (Button) findViewById(R.id.signUpSignUpButton);
        mSignUpButton.setOnClickListener(new OnSignUpButtonClick());
        mMyselfButton = (Button) findViewById(R.id.signUpMyselfButton);
        mMyselfBorderView = findViewById(R.id.signUpMyselfBorder);
        mTeamButton = (Button) findViewById(R.id.signUpTeamButton);
        mTeamBorderView = findViewById(R.id.signUpTeamBorder);
        mEmployeeEmailLayout = (LinearLayout) findViewById(R.id.signUpEmployeeEmailLayout);

        mMyselfButton.setOnClickListener(new OnMyselfButtonClick());
        mTeamButton.setOnClickListener(new OnTeamButtonClick());

        if (DeviceHelper.isRunningOnTablet()) {
            // Only tablets are set to follow the sensor; on other devices the requested
            // orientation is left unchanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        installKeyboardHidingTouchDetector();

        // Starts in myself mode; onRestoreInstanceState may switch it after a recreation.
        mTeamMode = false;
        updateForCurrentMode();
    }

    private void updateForCurrentMode() {
        // Enter submits from whichever field is last in the current mode. That is the password in
        // myself mode and the employee email in team mode, and the other field gets no key
        // listener.
        mPassEditText.setOnKeyListener(mTeamMode ? null : new OnDoneButtonKeyListener());
        mEmployeeEmailEditText.setOnKeyListener(mTeamMode ? new OnDoneButtonKeyListener() : null);
        mMyselfBorderView.setVisibility(mTeamMode ? View.INVISIBLE : View.VISIBLE);
        mTeamBorderView.setVisibility(mTeamMode ? View.VISIBLE : View.INVISIBLE);
        mMyselfButton.setAlpha(mTeamMode ? 0.5f : 1.f);
        mTeamButton.setAlpha(mTeamMode ? 1.f : 0.5f);
        // GONE also removes the field's space from the layout, unlike the INVISIBLE borders above.
        mEmployeeEmailLayout.setVisibility(mTeamMode ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_FAILED_TO_LOGIN);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        // Paired with the unregister in onPause, so a login result that arrives while paused is
        // not received.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).unregisterReceiver(broadcastReceiver);
    }

    private void installKeyboardHidingTouchDetector() {

        View.OnTouchListener tapDetector = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                KeyboardHelper.dismissKeyboard();
                // Returning true consumes touches on the header after the keyboard is dismissed.
                return true;
            }
        };

        mHeaderLayout.setOnTouchListener(tapDetector);
    }

    private void startSigningUp() {
        // Values are trimmed, so a field holding only spaces counts as empty.
        mEmail = mEmailEditText.getText().toString().trim();
        mPassword = mPassEditText.getText().toString().trim();
        mName = mNameEditText.getText().toString().trim();
        mEmployeeEmail = mEmployeeEmailEditText.getText().toString().trim();

        if (!mEmail.isEmpty() && !mPassword.isEmpty() && !mName.isEmpty()) {
            setInProgressMode(true);
            // The employee email is sent only in team mode and only when non-empty; otherwise null
            // is sent. For example, text left in the employee field after switching back to myself
            // mode is not sent.
            WebClient.instance().uploadUser(mName, mPassword, mEmail, mTeamMode && !mEmployeeEmail.isEmpty() ? mEmployeeEmail : null, this);
        } else {
            // Each empty required field gets its own error. The employee email is optional and
            // never gets one.
            if (mEmail.isEmpty()) {
                mEmailEditText.setError(getResources().getString(R.string.signInErrorNoLogin));
            }

            if (mPassword.isEmpty()) {
                mPassEditText.setError(getResources().getString(R.string.signInErrorNoPassword));
            }

            if (mName.isEmpty()) {
                mNameEditText.setError(getResources().getString(R.string.signUpErrorNoName));
            }
        }
    }

    private class OnSignUpButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startSigningUp();
        }
    }

    private class OnDoneButtonKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // Only ACTION_DOWN is handled, so the matching key-up does not submit a second time.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                    i == KeyEvent.KEYCODE_ENTER) {
                KeyboardHelper.dismissKeyboard();
                mRootLayout.requestFocus();
                startSigningUp();
                // Consumes Enter so the field does not also act on it.
                return true;
            }

            return false;
        }
    }

    private class OnMyselfButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mTeamMode = false;
            updateForCurrentMode();
        }
    }

    private class OnTeamButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mTeamMode = true;
            updateForCurrentMode();
        }
    }

    /**
     * Switches the spinner, every input field and the sign-up button together; the mode buttons
     * are left as they are.
     */
    private void setInProgressMode(boolean inProgress) {
        mProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        mEmailEditText.setEnabled(!inProgress);
        mEmployeeEmailEditText.setEnabled(!inProgress);
        mPassEditText.setEnabled(!inProgress);
        mNameEditText.setEnabled(!inProgress);
        mSignUpButton.setEnabled(!inProgress);
    }

    @Override
    public void receiveApiResponse(HashMap<String, String> requestParams, HashMap<String, String> response,  String apiMethod, int status, String errorMessage) {
        // Status 2 goes on to log in and leaves the form disabled until a login broadcast arrives.
        // Any other status re-enables the form and shows a popup.
        if (status == 2) {
            // Uses the email and password captured in startSigningUp, before they are cleared
            // below.
            LoginManager.instance().startLoggingIn(mEmail, mPassword);
        } else {
            setInProgressMode(false);

            String message = errorMessage;

            // Status 8 replaces the server description with the no-internet text.
            if (status == 8) {
                // For example, a status of 8 with a server message shows the no-internet text
                // instead of that message.
                message = getResources().getString(R.string.alertWebClientNoInternet);
            }

            PopupHelper.showGenericMessagePopup(getResources().getString(R.string.signUpError),
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
        }

        // Cleared after every response, once any login has already been started with them.
        mEmail = null;
        mEmployeeEmail = null;
        mPassword = null;
        mName = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Raw field text is saved, untrimmed and including the password.
        savedInstanceState.putString(SIGNUP_EMAIL, mEmailEditText.getText().toString());
        savedInstanceState.putString(SIGNUP_EMAIL_EMPLOYEE, mEmployeeEmailEditText.getText().toString());
        savedInstanceState.putString(SIGNUP_NAME, mNameEditText.getText().toString());
        savedInstanceState.putString(SIGNUP_PASSWORD, mPassEditText.getText().toString());
        savedInstanceState.putBoolean(SIGNUP_TEAM_MODE, mTeamMode);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A missing key restores an empty field.
        mEmailEditText.setText(savedInstanceState.getString(SIGNUP_EMAIL, ""));
        mEmployeeEmailEditText.setText(savedInstanceState.getString(SIGNUP_EMAIL_EMPLOYEE, ""));
        mNameEditText.setText(savedInstanceState.getString(SIGNUP_NAME, ""));
        mPassEditText.setText(savedInstanceState.getString(SIGNUP_PASSWORD, ""));
        mTeamMode = savedInstanceState.getBoolean(SIGNUP_TEAM_MODE);
        // Re-applies the mode-dependent views for the restored mode.
        updateForCurrentMode();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case UserModel.USER_FAILED_TO_LOGIN:
                    // Re-enables the form so the user can try again.
                    setInProgressMode(false);
                    break;
                case UserModel.USER_LOGGED_IN:
                    // Navigates first, then re-enables the form.
                    ActivityManager.instance().proceedToCongratulations();
                    setInProgressMode(false);
                    break;
            }
        }
    };
}
