/*
 * Runs the user's login and logout. A login is a SyncChain of six API calls. syncChainReceivedData
 * caches each response in the mCurrent* fields, and syncChainFinished then does one of three
 * things: it writes those fields into a stored TimeDoctorUser, it falls back to an offline login
 * checked against the local database and schedules a retry, or it broadcasts a failure. Logout
 * sends a synchronous will-logout broadcast, cancels any pending retry, and calls the logout API
 * when the web client is logged in. It then ends the session locally whatever the API returns.
 * Other components learn of every state change through local broadcasts whose action names are
 * declared at the top of the class.
 */
package com.garvero.timedoctor.service.model;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.AnalyticsManager;
import com.garvero.timedoctor.service.managers.IntegrationManager;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.entities.TimeDoctorCompany;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUser;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUserDao;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUserPreferences;
import com.garvero.timedoctor.service.model.syncchain.SyncChain;
import com.garvero.timedoctor.service.model.syncchain.SyncChainProvider;
import com.garvero.timedoctor.service.webclient.ImageDownloader;
import com.garvero.timedoctor.service.webclient.WebClient;
import com.garvero.timedoctor.service.webclient.WebClientConstants;
import com.garvero.timedoctor.service.webclient.WebClientListener;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.CryptoHelper;
import com.garvero.timedoctor.utils.TextHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the sync-chain provider for the login chain, supplying each call's parameters and
 * receiving its data. It also listens to the web client, which it uses only for the logout call.
 */
public class UserModelBase extends BaseModel<TimeDoctorUser> implements SyncChainProvider, WebClientListener {
    /**
     * Local broadcast actions and extras. Login broadcasts carry a first-time flag and a login
     * mode, and failure broadcasts carry the chain's result code.
     */
    public static final String USER_LOGGED_IN = "com.garvero.timedoctor.model.USER_LOGGED_IN";
    public static final String USER_LOGGED_IN_FIRST_TIME = "com.garvero.timedoctor.model.USER_LOGGED_IN_FIRST_TIME";
    public static final String USER_LOGGED_IN_MODE = "com.garvero.timedoctor.model.USER_LOGGED_IN_MODE";
    public static final String USER_FAILED_TO_LOGIN = "com.garvero.timedoctor.model.USER_FAILED_TO_LOGIN";
    public static final String USER_LOGGED_OUT = "com.garvero.timedoctor.model.USER_LOGGED_OUT";
    public static final String USER_WILL_LOGOUT = "com.garvero.timedoctor.model.USER_WILL_LOGOUT";
    public static final String USER_FAILED_TO_LOGIN_CODE = "com.garvero.timedoctor.model.USER_FAILED_TO_LOGIN_CODE";
    public static final String USER_PICTURE_CHANGED = "com.garvero.timedoctor.model.USER_PICTURE_CHANGED";
    /**
     * Whether the user is switching companies. Sent to the login API call.
     */
    protected boolean mIsChangingCompany = false;
    /**
     * True only while the asynchronous logout API call is outstanding. receiveApiResponse clears
     * it before finishing the logout.
     */
    protected boolean mIsLoggingOut = false;
    /**
     * The flag specifying whether the user is currently logged in in the offline mode.
     */
    protected boolean mOfflineMode = false;
    /**
     * Set to one of the ModelConstants LOGIN_MODE_* values on an online or offline login, and set
     * back to null by resetSessionData.
     */
    protected Integer mLoginMode = null;

    /**
     * We temporarily cache all pieces of user's session data which
     * will be eventually saved to the {@link TimeDoctorUser} instance
     * upon a successful login, so that the main {@link TimeDoctorUser}
     * instance is not left with incomplete data in case the login sequence
     * gets interrupted along the way. These fields are reset to null
     * upon a failed login and upon logout.
     */
    // ================================================
    // Begin: temporary session data delare block
    // ================================================
    protected String mCurrentAvatar;
    protected String mCurrentCompanyId;
    protected String mCurrentCompanyPlan;
    protected String mCurrentDomain;
    protected String mCurrentForceProjectsStatus;
    protected String mCurrentId;
    protected String mCurrentIntegrations;
    protected boolean mCurrentLocationTrackingEnabledStatus;
    protected String mCurrentLogin;
    protected boolean mCurrentMobileTrackingEnabledStatus;
    protected String mCurrentName;
    protected String mCurrentPassword;
    protected boolean mCurrentPermanentTasksOnlyStatus;
    protected String mCurrentRegistrationDate;
    protected String mCurrentRole;
    /**
     * Sent to the login call only when both target ids are non-null.
     */
    protected Integer mCurrentTargetCompanyId;
    protected Integer mCurrentTargetUserId;
    protected String mCurrentTime;
    /**
     * Holds the logged-in user's record once a login succeeds online or offline. performLogout
     * treats null as "nobody logged in".
     */
    protected TimeDoctorUser mCurrentUser;
    protected String mCurrentWebSiteUrl;
    // ================================================
    // End: temporary session data delare block
    // ================================================

    protected Runnable reLoginRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs after the offline-mode delay. The cached login and password are still present
            // at this point, because a successful silent login skips resetSessionData.
            mLog.info("Trying to login "+mCurrentLogin+" as it is currently in the offline mode.");
            syncWithServer();
        }
    };

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the model, so retries
     * run on that thread.
     */
    protected Handler reLoginHandler = new Handler();

    public UserModelBase() {
    }

    @Override
    protected void syncWithServerPerformer() {
        // The chain calls these methods in the order listed, so the cached fields are all filled
        // before syncChainFinished reports success.
        new SyncChain("Login", this, "login", "get_user_info", "get_companytime", "get_defaults",
                "get_user_integrations", "is_track_idle_time"
        ).start();
    }

    public boolean isInOfflineMode() {
        return mOfflineMode;
    }

    /**
     * Returns an integer specifying the last active login mode.
     * The method will return null if the user has already been logged
     * out and thus the last login mode was reset as a result.
     */
    public Integer loginMode() {
        return mLoginMode;
    }

    public boolean isLoggingOut() {
        return mIsLoggingOut;
    }

    public boolean hasRegularUsers() {
        // Counts stored users whose server id is above the USER_ID_NULL marker.
        QueryBuilder<TimeDoctorUser> qb = createQb();
        qb.where(TimeDoctorUserDao.Properties.DbId.gt(ModelConstants.USER_ID_NULL));
        return qb.count() > 0;
    }

    @Override
    public HashMap<String, String> getApiMethodParameters(String apiMethodName) {
        // Only the login call receives parameters; every other method in the chain gets an empty
        // map.
        HashMap<String, String> params = new HashMap<>();
        if (apiMethodName.equals("login")) {
            params.put("login", mCurrentLogin);
            params.put(WebClientConstants.PARAM_PASSWORD, mCurrentPassword);
            params.put("company_switched", mIsChangingCompany ? "1" : "0");
            if (mCurrentTargetCompanyId != null && mCurrentTargetUserId != null) {
                params.put("current_company", String.valueOf(mCurrentTargetCompanyId));
                params.put("current_user_id", String.valueOf(mCurrentTargetUserId));
            }
        }
        return params;
    }

    @Override
    public int syncChainReceivedData(HashMap<String, String> data, String apiMethod) {
        // Every step returns CONTINUE, so this method never stops the chain itself.
        int result = ModelConstants.CHAIN_STATUS_CONTINUE;
        if (apiMethod.equals("login")) {
            // The login response carries the company list, which CompanyModel stores.
            // finalizeSuccessfulLogin later looks up the user's company from that list.
            CompanyModel.instance().saveDownloadedCompanies(data);
        }
        if (apiMethod.equals("get_user_info")) {
            mCurrentAvatar = data.get(WebClientUtils.responseDictKey("avatar", 0));
            mCurrentCompanyId = data.get(WebClientUtils.responseDictKey("company_id", 0));
            mCurrentCompanyPlan = data.get(WebClientUtils.responseDictKey("company_plan", 0));
            mCurrentDomain = data.get(WebClientUtils.responseDictKey("company_domain", 0));
            mCurrentId = data.get(WebClientUtils.responseDictKey("id", 0));
            mCurrentName = data.get(WebClientUtils.responseDictKey("name", 0));
            mCurrentRegistrationDate = data.get(WebClientUtils.responseDictKey("registration_date", 0));
            mCurrentRole = data.get(WebClientUtils.responseDictKey("type", 0));
            mCurrentWebSiteUrl = data.get(WebClientUtils.responseDictKey("webSiteUrl", 0));
            try {
                // A missing value makes Integer.valueOf throw NumberFormatException, which the
                // catch turns into false.
                mCurrentPermanentTasksOnlyStatus = Integer.valueOf(data.get(WebClientUtils.responseDictKey("permanent_task", 0))) != 0;
            } catch (Exception e) {
                mCurrentPermanentTasksOnlyStatus = false; // Default to false
            }
        }
        if (apiMethod.equals("get_companytime")) {
            mCurrentTime = data.get("CompanyTime");
        }
        if (apiMethod.equals("get_defaults")) {
            mCurrentForceProjectsStatus = data.get("force_project");
            try {
                mCurrentLocationTrackingEnabledStatus = Integer.valueOf(data.get("location_tracking")) != 0;
            } catch (Exception e) {
                mCurrentLocationTrackingEnabledStatus = false; // Default to false
            }
        }
        if (apiMethod.equals("get_user_integrations")) {
            String key;
            ArrayList<String> integrations = new ArrayList<>();
            int i = 0;
            // The post-increment advances i during the test, so index i - 1 below is the app just
            // read. For example, if entries exist for indexes 0 and 1 but not 2, the loop runs
            // twice and the result is "a,b".
            while ((key = data.get(WebClientUtils.responseDictKey("activeApps", i++))) != null) {
                integrations.add(key);
                // Save the integration's icon if one is provided.
                if ((key = data.get(WebClientUtils.responseDictKey("icon", i - 1))) != null) {
                    IntegrationManager.saveIntegrationIcon(integrations.get(integrations.size() - 1), key);
                }
            }
            mCurrentIntegrations = TextUtils.join(",", integrations.toArray());
        }
        if (apiMethod.equals("is_track_idle_time")) {
            try {
                // Integer.valueOf(null) also throws NumberFormatException, so a missing is_track
                // value defaults to true. The other flags default to false.
                mCurrentMobileTrackingEnabledStatus = Integer.valueOf(data.get("is_track")) != 0;
            } catch (NumberFormatException e) {
                mCurrentMobileTrackingEnabledStatus = true; // Default to true
            }
        }
        return result;
    }

    @Override
    public void syncChainFinished(int resultCode, String resultMessage) {
        super.syncChainFinished(resultCode, resultMessage);
        // Code 2 finishes the login. Code 5 broadcasts the failure but leaves the cached session
        // data in place. Any other code first tries an offline login, and only if that fails does
        // it reset the session data and broadcast the failure.
        switch (resultCode) {
            case 2:
                finalizeSuccessfulLogin();
                break;
            case 5:
                notifyListenersAboutUserFailedToLogin(resultCode);
                break;
            default:
                if (!continueSilentLogin(resultCode)) {
                    resetSessionData();
                    notifyListenersAboutUserFailedToLogin(resultCode);
                }
                break;
        }
    }


    protected void finalizeSuccessfulLogin() {
        // Reuse the stored record of the user, or create a new one if there is none
        boolean firstTimeLogin = (mCurrentUser = findUserWithDbId(Integer.parseInt(mCurrentId))) == null;
        if (firstTimeLogin) {
            mCurrentUser = createNewUserEntity();
            mLog.info("Creating the new record for the user.");
        }
        else {
            mLog.info("Updating the existing record for the user.");
        }

        // Derives the company time offset from the server time cached by the get_companytime step.
        mCurrentUser.storeCompanyTimeOffset(WebClientUtils.dateFromApiFormatString(mCurrentTime));
        mCurrentUser.setAuthKey(CryptoHelper.generateAuthKey(mCurrentPassword));
        mCurrentUser.setAvatarUrl(mCurrentAvatar);
        mCurrentUser.setCompanyPlan(mCurrentCompanyPlan);
        mCurrentUser.setDbId(Integer.parseInt(mCurrentId));
        mCurrentUser.setDomain(mCurrentDomain);
        mCurrentUser.setEmail(mCurrentLogin);
        mCurrentUser.setIntegrations(mCurrentIntegrations);
        mCurrentUser.setName(TextHelper.stripHtmlCharacters(mCurrentName));
        mCurrentUser.setRegistrationDate(mCurrentRegistrationDate);
        mCurrentUser.setRole(mCurrentRole);
        mCurrentUser.setLastLoggedIn(new Date());
        mCurrentUser.setIsMobileTimeAllowed(mCurrentMobileTrackingEnabledStatus);
        mCurrentUser.setIsPermanentTasksOnly(mCurrentPermanentTasksOnlyStatus);
        mCurrentUser.setIsLocationTrackingEnabled(mCurrentLocationTrackingEnabledStatus);
        mCurrentUser.setWebSiteUrl(mCurrentWebSiteUrl);
        // The company comes from the list saved during the login step, matched on both the company
        // id and the user id.
        final TimeDoctorCompany company = CompanyModel.instance().findCompanyWithDbId(Integer.parseInt(mCurrentCompanyId), Integer.parseInt(mCurrentId));
        mCurrentUser.setTimeDoctorCompany(company);
        mCurrentUser.getTimeDoctorUserPreferences().setForceProjects(Integer.parseInt(mCurrentForceProjectsStatus) > 0);
        mCurrentUser.getTimeDoctorUserPreferences().setIsLoggedIn(true);

        // A new user's preferences row was already inserted by createNewUserEntity, so only the
        // user row is inserted here. An existing user has both its user row and its preferences
        // row updated.
        if (firstTimeLogin) {
            getDaoSession().insert(mCurrentUser);
        } else {
            getDaoSession().update(mCurrentUser);
            getDaoSession().update(mCurrentUser.getTimeDoctorUserPreferences());
        }

        handleUserAvatar();

        // If this success follows an offline session, the mode reports the return online.
        // Otherwise it reports a regular online login.
        mLoginMode = mOfflineMode ? ModelConstants.LOGIN_MODE_WENT_ONLINE : ModelConstants.LOGIN_MODE_ONLINE_REGULAR;
        if (mOfflineMode) {
            TestingManager.toastMessage("Time Doctor has just went out of offline mode");
            mOfflineMode = false;
        }
        notifyListenersAboutUserLoggedIn(firstTimeLogin, mLoginMode);
        AnalyticsManager.firebaseUpdateUser(mCurrentUser);
    }

    /**
     * @param loginApiErrorCode The error code of the last failed login attempt, which
     * may indicate a possibility to enter a silent login mode.
     *
     * @return TRUE if the silent login has been initiated and is in progress, FALSE if
     * the silent login isn't possible.
     */
    protected boolean continueSilentLogin(int loginApiErrorCode) {
        // Do not give up yet, we will try to login in the offline mode
        // if the restriction parameters still apply and we have everything
        // we need to make a login offline attempt based on the local DB
        if (isOfflineLoginAllowed(loginApiErrorCode)) {
            TimeDoctorUser lastUser = findLastLoggedInUserWithEmail(mCurrentLogin);
            // An offline login needs a stored record for this email whose decrypted auth key
            // equals the password just typed. Without one, the method returns false.
            if (lastUser != null && mCurrentPassword.equals(CryptoHelper.decryptAuthKey(lastUser.getAuthKey()))) {
                mCurrentUser = lastUser;
                // Schedules the next online attempt 15 seconds later.
                handleSilentMode(15000);
                return true;
            }
        }
        mLog.info("Offline login failed for: " + mCurrentLogin+" - this user has never logged in on this device before or the credentials were changed.");
        return false;
    }

    protected void handleSilentMode(int repeatLoginRequestInMs) {
        // The first offline login gets OFFLINE_INITIAL. Each later failed retry calls this method
        // again with mOfflineMode already true, so it gets OFFLINE_REPEATED and schedules another
        // retry.
        mLoginMode = mOfflineMode ? ModelConstants.LOGIN_MODE_OFFLINE_REPEATED : ModelConstants.LOGIN_MODE_OFFLINE_INITIAL; // A repeated attempt while already in the silent mode gets its own mode
        mOfflineMode = true;
        notifyListenersAboutUserLoggedIn(false, mLoginMode);
        mLog.info("User "+mCurrentLogin+" is successfully logged in offline mode. Will retry logging in again in a while.");
        TestingManager.toastMessage("Time Doctor has been logged in in the offline mode");
        reLoginHandler.postDelayed(reLoginRunnable, repeatLoginRequestInMs);
    }

    protected void abortPendingSilentLogin() {
        reLoginHandler.removeCallbacks(reLoginRunnable);
    }

    /**
     * @param silent Whether to perform the logout in the silent mode.
     */
    public void performLogout(boolean silent) {
        // Returns without sending any broadcast when no user is set.
        if (mCurrentUser == null) {
            mLog.error("Trying to logout with no user logged in. Aborting the login sequence.");
            return;
        }
        // This will notify listeners about the beginning of the logout process.
        // The broadcast is synchronous, so the calling code is blocked until
        // the subscribed listeners have processed it.
        notifyListenersAboutUserWillLogOut();
        // Cancels the offline retry so it cannot log the user back in during logout.
        abortPendingSilentLogin();
        // When the web client is logged in, logout finishes asynchronously in receiveApiResponse.
        // Otherwise it finishes here.
        if (WebClient.instance().isLoggedIn()) {
            mIsLoggingOut = true;
            WebClient.instance().logout(this);
        } else {
            finalizeLogout();
        }
    }

    protected void finalizeLogout() {
        // The preferences are marked logged-out and saved before resetSessionData clears
        // mCurrentUser.
        if (mCurrentUser != null && mCurrentUser.getTimeDoctorUserPreferences() != null) {
            mCurrentUser.getTimeDoctorUserPreferences().setIsLoggedIn(false);
            getDaoSession().update(mCurrentUser.getTimeDoctorUserPreferences());
        }

        clearCookies();

        TestingManager.copyDbToExternalStorage();
        resetSessionData();
        // The broadcast is sent last, so listeners see the session data already cleared.
        notifyListenersAboutUserLoggedOut();
    }

    /**
     * Clears the cached login fields, the current user, the offline flag and the login mode.
     * Called after a failed login that has no offline fallback, and during logout.
     */
    protected void resetSessionData() {
        mCurrentAvatar = null;
        mCurrentCompanyId = null;
        mCurrentDomain = null;
        mCurrentForceProjectsStatus = null;
        mCurrentId = null;
        mCurrentIntegrations = null;
        mCurrentLogin = null;
        mCurrentName = null;
        mCurrentPassword = null;
        mCurrentTargetCompanyId = null;
        mCurrentTargetUserId = null;
        mCurrentTime = null;
        mCurrentWebSiteUrl = null;
        mCurrentUser = null;
        mOfflineMode = false;
        mLoginMode = null;
        mIsChangingCompany = false;
    }

    @Override
    public void receiveApiResponse(HashMap<String, String> params, HashMap<String, String> results, String apiMethod, int statusCode, String reason) {
        // Only the logout response is handled. Login responses arrive through the sync chain
        // instead.
        if (apiMethod.equals("logout")) {
            mIsLoggingOut = false;
            // The user's session is fully terminated
            // regardless of the #logout API response status code
            if (statusCode != 2) {
                mLog.warn("Error logging out, code: "+statusCode+". Continuing user session termination.");
            }

            finalizeLogout();
        }
    }

    protected void notifyListenersAboutUserLoggedIn(boolean firstTime, int loginMode) {
        Intent intent = new Intent(UserModelBase.USER_LOGGED_IN);
        intent.putExtra(UserModelBase.USER_LOGGED_IN_FIRST_TIME, firstTime);
        intent.putExtra(UserModelBase.USER_LOGGED_IN_MODE, loginMode);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutUserLoggedOut() {
        Intent intent = new Intent(UserModelBase.USER_LOGGED_OUT);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutUserWillLogOut() {
        // sendBroadcastSync runs the receivers before returning, so they act while the user is
        // still set.
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcastSync(new Intent(UserModelBase.USER_WILL_LOGOUT));
    }

    protected void notifyListenersAboutUserFailedToLogin(int resultCode) {
        Intent intent = new Intent(UserModelBase.USER_FAILED_TO_LOGIN);
        intent.putExtra(UserModelBase.USER_FAILED_TO_LOGIN_CODE, resultCode);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected void notifyListenersAboutUserPictureChanged() {
        Intent intent = new Intent(UserModelBase.USER_PICTURE_CHANGED);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
    }

    protected TimeDoctorUser findLastLoggedInUserWithEmail(String email) {
        // Returns the most recently logged in user with the given email
        if (email == null) {
            return null;
        }

        // Sorting by last login time, newest first, with a limit of 1 picks the most recent of any
        // duplicate records for one email. If there is no match, unique() returns null.
        QueryBuilder<TimeDoctorUser> qb = createQb().where(TimeDoctorUserDao.Properties.Email.eq(email))
                .orderDesc(TimeDoctorUserDao.Properties.LastLoggedIn)
                .limit(1);

        return qb.unique();
    }

    protected TimeDoctorUser findUserWithDbId(Integer dbId) {
        if (dbId == null) {
            return null;
        }
        QueryBuilder<TimeDoctorUser> qb = createQb()
                .where(TimeDoctorUserDao.Properties.DbId.eq(dbId))
                .limit(1);
        return qb.unique();
    }

    /**
     * Inserts the preferences row first so that the new user can reference it. The user itself is
     * inserted by the caller.
     */
    protected TimeDoctorUser createNewUserEntity() {
        TimeDoctorUserPreferences preferences = new TimeDoctorUserPreferences();
        preferences.populateWithDefaultValues();
        getDaoSession().insert(preferences);

        TimeDoctorUser user = new TimeDoctorUser();
        user.setTimeDoctorUserPreferences(preferences);

        return user;
    }

    private void handleUserAvatar() {
        // Starts a download only when the current user reports a valid avatar URL.
        if (mCurrentUser != null && mCurrentUser.hasValidAvatar()) {
            new UserAvatarDownloader().execute();
        }
    }

    @Override
    protected QueryBuilder<TimeDoctorUser> createQb() {
        return getDaoSession().getTimeDoctorUserDao().queryBuilder();
    }

    /**
     * Clears all WebView cookies, using the legacy cookie APIs on older platform versions.
     */
    public static void clearCookies() {
        // API level 22 and above clear cookies asynchronously and then flush. Older levels use
        // CookieSyncManager around the legacy removal calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(TimeDoctorApplication.context());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    boolean isOfflineLoginAllowed(int loginApiErrorCode) {
        // The only result codes that permit falling back to an offline login.
        return  loginApiErrorCode == 4 ||
                loginApiErrorCode == 7 ||
                loginApiErrorCode == 8;
    }

    /**
     * Downloads the avatar for the user that was current when it was created, then saves that user
     * and broadcasts the change.
     */
    private class UserAvatarDownloader extends ImageDownloader {

        public UserAvatarDownloader() {
            // Reads mCurrentUser when the downloader is constructed, so later changes to that
            // field do not affect this download.
            super(mCurrentUser.getAvatarUrl(), mCurrentUser);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing is saved or broadcast if the download failed.
            if (mImageDownloadedOK) {
                mLog.info("User avatar has been downloaded.");
                // The user the download was for, who may have logged out since.
                getDaoSession().update(mImageDownloadReceiver);
                notifyListenersAboutUserPictureChanged();
                TestingManager.copyDbToExternalStorage();
            }
        }
    }
}
