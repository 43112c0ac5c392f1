/*
 * Drives login, logout and company switching for the UI by calling UserModel and reacting to local
 * broadcasts from UserModel and the web client. The private constructor registers for those
 * broadcasts, so handling begins only once init or instance has created the single object. A
 * company change is a logout followed by an automatic login into the target company.
 * startChangingCompany records the target company and user, the logged-out event starts the new
 * login, and the logged-in or failed event reports the outcome and clears that state. A progress
 * dialog opened on logout is dismissed by whichever event ends the flow.
 */
package com.garvero.timedoctor.app.managers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCompany;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUser;
import com.garvero.timedoctor.service.webclient.WebClient;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.CryptoHelper;
import com.garvero.timedoctor.utils.PopupHelper;

public class LoginManager {

    // UI Controls
    private ProgressDialog mProgressDialog = null;

    // Generic convenience variables
    private Resources mR;

    // Generic state recording

    private boolean mIsChangingCompany = false;
    /**
     * Company and user captured by startChangingCompany; the user's stored credentials are reused
     * for the follow-up login, and both are cleared by handleCompanyChangeCompletion.
     */
    private TimeDoctorCompany mTargetCompany = null;
    private TimeDoctorUser mTargetUser = null;

    // -- GENERIC ACCESSORS --------------- //

    private static LoginManager mInstance;

    public static void init() {instance();}

    public static LoginManager instance () {
        if (mInstance == null) {mInstance = new LoginManager();}
        return mInstance;
    }

    private LoginManager() {

        // These four actions are the only events this manager reacts to; the receiver stays
        // registered for the life of the instance.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_FAILED_TO_LOGIN);
        intentFilter.addAction(UserModel.USER_LOGGED_OUT);
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        intentFilter.addAction(WebClient.SESSION_DROPPED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, intentFilter);

        mR = TimeDoctorApplication.instance().getApplicationContext().getResources();
    }

    // -- EVENT BROADCASTING AND OBSERVATION --//

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WebClient.SESSION_DROPPED:
                    // No popup when not logged in or already logging out, so a drop during logout
                    // does not prompt twice. Tapping OK starts a logout.
                    if (UserModel.instance().isLoggedIn() && !UserModel.instance().isLoggingOut()) {
                        PopupHelper.showGenericMessagePopup(mR.getString(R.string.alertAuthProblem), mR.getString(R.string.alertSessionDropped), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                LoginManager.instance().startLoggingOut();
                            }
                        });
                    }
                    break;
                case UserModel.USER_FAILED_TO_LOGIN:
                    // A missing code defaults to 7. Below, a missing login extra defaults to
                    // not-first-time and a regular online login.
                    onUserFailedToLogin(intent.getIntExtra(UserModel.USER_FAILED_TO_LOGIN_CODE, 7));
                    break;
                case UserModel.USER_LOGGED_IN:
                    onUserLoggedIn(intent.getBooleanExtra(UserModel.USER_LOGGED_IN_FIRST_TIME, false), intent.getIntExtra(UserModel.USER_LOGGED_IN_MODE, ModelConstants.LOGIN_MODE_ONLINE_REGULAR));
                    break;
                case UserModel.USER_LOGGED_OUT:
                    onUserLoggedOut();
                    break;
            }
        }
    };

    // -- CREDENTIALS AND LOGIN --------- //

    public void prePopulateLastActiveUserCredentials(EditText usernameInput, EditText passwordInput, boolean shouldAttemptLoggingIn) {
        // Returns silently when there is no last user or an input is missing. The password is
        // filled only when a username exists and the stored key decrypts to non-null. Auto-login
        // also needs the caller's request and the user's saved logged-in preference.
        TimeDoctorUser user = UserModel.instance().getLastActiveUser();
        if (user == null || usernameInput == null || passwordInput == null) {return;}
        String username = user.getEmail();
        String password = CryptoHelper.decryptAuthKey(user.getAuthKey());

        if (username != null) {
            usernameInput.setText(username);
            if (password != null) {
                passwordInput.setText(password);
                if (shouldAttemptLoggingIn && user.getTimeDoctorUserPreferences().getIsLoggedIn()) {
                    startLoggingIn(username, password);
                }
            }
        }
    }

    public void startLoggingIn(String username, String password) {
        // Empty credentials are ignored without any message to the user.
        if (username.isEmpty() || password.isEmpty()) {
            return;
        }
        UserModel.instance().login(username, password);
    }

    /**
     * The dialog is shown only if the model still reports a logout in progress after logout(true)
     * returns. The analytic event is skipped for a company change.
     */
    public void startLoggingOut() {
        UserModel.instance().logout(true);
        String progressMessage = mIsChangingCompany ? mR.getString(R.string.progressChangingCompany) : mR.getString(R.string.progressSigningOut);
        if (!mIsChangingCompany) {
            TestingManager.reportAnalyticEvent("Logged Out");
        }
        if (UserModel.instance().isLoggingOut()) {mProgressDialog = ProgressDialog.show(TimeDoctorActivity.foremostActivity(), mR.getString(R.string.progressPleaseWait), progressMessage, true);}
    }

    /**
     * No-op when the target is null, belongs to a different actual user, or is already the active
     * company. Otherwise the switch begins with a logout.
     */
    public void startChangingCompany(TimeDoctorCompany targetCompany) {
        if (targetCompany == null) {return;}
        if (targetCompany.getParentUserDbId() != UserModel.instance().getActualUserId()) {return;}
        if (targetCompany.getDbId() == UserModel.instance().getCurrentActiveUser().getTimeDoctorCompany().getDbId()) {return;}
        mIsChangingCompany = true;
        mTargetCompany = targetCompany;
        mTargetUser = UserModel.instance().getCurrentActiveUser();
        TestingManager.reportAnalyticEvent("Changed Company");
        startLoggingOut();
    }

    private void onUserLoggedIn(boolean isFirstLoginEver, int loginMode) {

        // A repeated offline login and a login that went online are not handled here
        if (loginMode == ModelConstants.LOGIN_MODE_OFFLINE_REPEATED || loginMode == ModelConstants.LOGIN_MODE_WENT_ONLINE) {return;}

        // Logins that reach this point end any progress dialog from a logout or company change.
        dismissLoginProgressIndicator();

        // During a company change, success is judged by comparing the new active company's id with
        // the target; a mismatch only shows a popup and does not navigate. A normal login goes to
        // the tasks screen. Both paths clear the change state.
        if (mIsChangingCompany) {
            if (mTargetCompany.getDbId() != UserModel.instance().getCurrentActiveUser().getTimeDoctorCompany().getDbId()) {
                PopupHelper.showGenericMessagePopup(mR.getString(R.string.alertCompanyChangeFailureTitle), mR.getString(R.string.alertCompanyChangeFailureBody));
            }
        } else {
            ActivityManager.instance().proceedToTasks(true);
        }

        handleCompanyChangeCompletion();
    }

    private void onUserLoggedOut() {

        // During a company change, the logout is followed at once by a login with the saved user's
        // decrypted credentials, the target company id and its child user id. The progress dialog
        // stays up until that login succeeds or fails.
        if (mIsChangingCompany) {
            UserModel.instance().login(mTargetUser.getEmail(), CryptoHelper.decryptAuthKey(mTargetUser.getAuthKey()), mTargetCompany.getDbId(), mTargetCompany.getChildUserDbId(), true);
        }
        else {
            dismissLoginProgressIndicator();
            ActivityManager.instance().proceedToLogin();
        }
    }

    private void onUserFailedToLogin(int statusCode) {
        // In offline mode only codes 5 and 6 produce a popup, which leads to a logout when tapped;
        // every other code is ignored here.
        if (UserModel.instance().isInOfflineMode()) {
            if (statusCode == 5 || statusCode == 6) {
                PopupHelper.showGenericMessagePopup(mR.getString(R.string.alertSilentAuthFailureTitle), mR.getString(R.string.alertSilentAuthFailureBody), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        LoginManager.instance().startLoggingOut();
                    }
                });
            }
        }
        else {
            dismissLoginProgressIndicator();
            // For a failed company change, the change state is cleared only when the popup is
            // tapped, together with the move to the login screen. A plain failed login shows an
            // error and clears the state at once.
            if (mIsChangingCompany) {
                PopupHelper.showGenericMessagePopup(mR.getString(R.string.alertCompanyChangeFailureTitle), WebClientUtils.errorMessageFromStatusCode(statusCode), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ActivityManager.instance().proceedToLogin();
                        handleCompanyChangeCompletion();
                    }
                });
            }
            else {
                PopupHelper.showErrorPopup(WebClientUtils.errorMessageFromStatusCode(statusCode));
                handleCompanyChangeCompletion();
            }
        }
    }

    private void dismissLoginProgressIndicator() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Resets all company-change state so the next login or logout is treated as a normal one.
     */
    private void handleCompanyChangeCompletion() {
        mIsChangingCompany = false;
        mTargetCompany = null;
        mTargetUser = null;
    }

}
