/*
 * Holds the logged-in user as a lazily created singleton that the other models query for identity,
 * role and preferences. The preference getters read from the current user's preferences entity.
 * The setters write to that entity and persist it at once through the DAO session. The login paths
 * store credentials and the target company and user ids in shared fields, then hand off to
 * syncWithServer. loginSilently instead restores the most recently logged-in stored user without
 * the server.
 */
package com.garvero.timedoctor.service.model;

import com.garvero.timedoctor.service.model.entities.TimeDoctorUser;
import com.garvero.timedoctor.service.model.entities.TimeDoctorUserDao;
import com.garvero.timedoctor.utils.CryptoHelper;

import java.util.Date;

public class UserModel extends UserModelBase {
    private static UserModel mInstance = null;

    /**
     * The instance is created on first use; init only forces that creation early.
     */
    public static UserModel instance() {
        if (mInstance == null) {
            mInstance = new UserModel();
        }
        return mInstance;
    }

    public static void init() {
        instance();
    }

    public Date getActualCompanyTime() {
        if (!isLoggedIn()) {
            return null;
        }
        // Company time is the device's current epoch milliseconds plus the user's offset; an
        // offset of 3600000 gives a time one hour ahead.
        return new Date((new Date()).getTime() + mCurrentUser.getTimeZoneOffset());
    }

    public Integer getActualDefaultTaskDuration() {
        if (mCurrentUser == null) {
            return null;
        }
        return mCurrentUser.getTimeDoctorUserPreferences().getDefaultTaskDuration();
    }

    /**
     * Null values and the logged-out case are ignored. Otherwise the change is written to the
     * database straight away, the same as in the other preference setters.
     */
    public void setActualDefaultTaskDuration(Integer durationSec) {
        if (mCurrentUser == null || durationSec == null) {
            return;
        }
        mCurrentUser.getTimeDoctorUserPreferences().setDefaultTaskDuration(durationSec);
        getDaoSession().update(mCurrentUser.getTimeDoctorUserPreferences());
    }

    public Integer getActualDefaultCustomTaskDuration() {
        if (mCurrentUser == null) {
            return null;
        }
        return mCurrentUser.getTimeDoctorUserPreferences().getDefaultCustomTaskDuration();
    }

    public void setActualDefaultCustomTaskDuration(Integer durationSec) {
        if (mCurrentUser == null || durationSec == null) {
            return;
        }
        mCurrentUser.getTimeDoctorUserPreferences().setDefaultCustomTaskDuration(durationSec);
        getDaoSession().update(mCurrentUser.getTimeDoctorUserPreferences());
    }

    public Integer getActualLastUsedProjectId() {
        if (mCurrentUser == null) {
            return null;
        }
        return mCurrentUser.getTimeDoctorUserPreferences().getLastUsedProjectId();
    }

    public void setActualLastUsedProjectId(Integer projectId) {
        if (mCurrentUser == null || projectId == null) {
            return;
        }
        mCurrentUser.getTimeDoctorUserPreferences().setLastUsedProjectId(projectId);
        getDaoSession().update(mCurrentUser.getTimeDoctorUserPreferences());
    }

    public String getActualLastUnsentFeedback() {
        if (mCurrentUser == null) {
            return null;
        }
        return mCurrentUser.getTimeDoctorUserPreferences().getLastUnsentFeedback();
    }

    /**
     * Unlike the other setters this accepts null, which clears the stored feedback.
     */
    public void setActualLastUnsentFeedback(String s) {
        if (mCurrentUser == null) {
            return;
        }
        mCurrentUser.getTimeDoctorUserPreferences().setLastUnsentFeedback(s);
        getDaoSession().update(mCurrentUser.getTimeDoctorUserPreferences());
    }

    public Integer getActualTaskSortingOrder() {
        // Returns ORDER_NATURAL when the user, the preferences or the stored value is missing. The
        // other preference getters assume the preferences are non-null.
        if ((mCurrentUser != null) && (mCurrentUser.getTimeDoctorUserPreferences() != null)
                && (mCurrentUser.getTimeDoctorUserPreferences().getTaskSortingOrder() != null)) {
            return mCurrentUser.getTimeDoctorUserPreferences().getTaskSortingOrder();
        }
        return ModelConstants.ORDER_NATURAL;
    }

    public void setActualTaskSortingOrder(int order) {
        if (mCurrentUser == null) {
            return;
        }
        mCurrentUser.getTimeDoctorUserPreferences().setTaskSortingOrder(order);
        getDaoSession().update(mCurrentUser.getTimeDoctorUserPreferences());
    }

    /**
     * Logged-out callers get USER_ID_NULL, which time-tracking queries then use as the user
     * filter.
     */
    public int getActualUserId() {
        if (!isLoggedIn()) {
            return ModelConstants.USER_ID_NULL;
        }
        return mCurrentUser.getDbId();
    }

    public TimeDoctorUser getCurrentActiveUser() {
        return mCurrentUser;
    }

    public TimeDoctorUser getLastActiveUser() {
        // Picks the stored user with a positive DbId and the most recent LastLoggedIn; unique()
        // returns null when no such user exists.
        return createQb()
                .where(TimeDoctorUserDao.Properties.DbId.gt(0))
                .orderDesc(TimeDoctorUserDao.Properties.LastLoggedIn)
                .limit(1)
                .unique();
    }

    public boolean isLoggedIn() {
        return mCurrentUser != null;
    }

    public boolean isOnlyAllowingPermanentTasks() {
        return mCurrentUser != null && mCurrentUser.getIsPermanentTasksOnly();
    }

    public boolean isLoggedInAsRegularUser() {
        return mCurrentUser != null && mCurrentUser.isRegularUser();
    }

    public boolean isLoggedInAsManager() {
        return mCurrentUser != null && mCurrentUser.isManager();
    }

    public boolean isLoggedInAsAdmin() {
        return mCurrentUser != null && mCurrentUser.isAdmin();
    }

    public boolean loginSilently() {
        // Succeeds only if the last active user's preferences still mark them as logged in.
        // getLastActiveUser runs its query again on each of its three calls here.
        if ((getLastActiveUser() != null) && getLastActiveUser().getTimeDoctorUserPreferences().getIsLoggedIn()) {
            mCurrentUser = getLastActiveUser();
            mCurrentLogin = mCurrentUser.getEmail();
            // The password field is restored by decrypting the stored auth key, since it is not
            // kept in plain form.
            mCurrentPassword = CryptoHelper.decryptAuthKey(mCurrentUser.getAuthKey());
            // Without a stored company, the target company and user ids keep whatever values they
            // already held.
            if (mCurrentUser.getTimeDoctorCompany() != null) {
                mCurrentTargetCompanyId = mCurrentUser.getTimeDoctorCompany().getDbId();
                mCurrentTargetUserId = mCurrentUser.getTimeDoctorCompany().getChildUserDbId();
            }
            handleSilentMode(0);
            return true;
        } else {
            return false;
        }
    }

    public void login(String login, String password) {
        mCurrentLogin = login;
        mCurrentPassword = password;
        mIsChangingCompany = false;
        // Reuses the company and child user of the last stored login with this email, so the sync
        // targets the same company as before.
        TimeDoctorUser user = findLastLoggedInUserWithEmail(login);
        if (user != null && user.getTimeDoctorCompany() != null) {
            mCurrentTargetCompanyId = user.getTimeDoctorCompany().getDbId();
            mCurrentTargetUserId = user.getTimeDoctorCompany().getChildUserDbId();
            mLog.info("Logging in " + mCurrentLogin + " to company with id " + mCurrentTargetCompanyId + " with id " + mCurrentTargetUserId);
        }
        syncWithServer();
    }

    /**
     * The caller's company and user ids replace any stored ones, and changingCompany is passed
     * through for the sync.
     */
    public void login(String login, String password, Integer companyId, Integer userId, boolean changingCompany) {
        mCurrentLogin = login;
        mCurrentPassword = password;
        mCurrentTargetCompanyId = companyId;
        mCurrentTargetUserId = userId;
        mIsChangingCompany = changingCompany;
        mLog.info("Logging in " + mCurrentLogin + " to company with id " + mCurrentTargetCompanyId + " with id " + mCurrentTargetUserId);
        syncWithServer();
    }

    public void logout(boolean afterError) {
        performLogout(afterError);
    }
}
