/*
 * Holds one user's account data, with fields persisted through TimeDoctorUserDao, and resolves two
 * related records lazily: its preferences through prefsId and its company through companyId. The
 * lazy getters and delete/update/refresh need a DaoSession attached by __setDaoSession; without
 * one they throw DaoException. Each relation is cached with the key it was loaded for and reloaded
 * only when that key changes. The remaining methods derive values from stored fields: the decoded
 * avatar, the sorted integration list, role checks and a company time offset. A pair of methods
 * also moves the offset and dbId into and out of an index-keyed string map used for API requests
 * and responses.
 */
package com.garvero.timedoctor.service.model.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.model.BaseModel;
import com.garvero.timedoctor.service.model.ModelHelper;
import com.garvero.timedoctor.service.webclient.ImageDownloaderReceiver;
import com.garvero.timedoctor.service.webclient.WebClientUtils;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Entity for a Time Doctor user, persisted through {@link TimeDoctorUserDao}.
 *
 * @see TimeDoctorUserDao
 *
 */
public class TimeDoctorUser extends TimeDoctorModelBaseEntity implements ImageDownloaderReceiver {

	/**
	 * Local row key, separate from dbId, which populateWithApiResponse fills from the response
	 * "id" and getCompanies matches against.
	 */
	private Long id;
	private String authKey;
	/**
	 * Raw image bytes filled by receiveImageBytes and decoded by getAvatar.
	 */
	private byte[] avatarData;
	private String avatarUrl;
	private int dbId;
	private String domain;
	private String email;
	/**
	 * Comma-separated names; getIntegrationsAsList splits this string on commas.
	 */
	private String integrations;
	private java.util.Date lastLoggedIn;
	private String name;
	private String role;
	/**
	 * storeCompanyTimeOffset writes this as backend time minus device time in milliseconds.
	 * populateWithApiResponse writes whatever integer arrives under "CompanyTime".
	 */
	private long timeZoneOffset;
	private boolean isMobileTimeAllowed;
	private boolean isPermanentTasksOnly;
	private Long prefsId;
	private Long companyId;
	private boolean isLocationTrackingEnabled;
	private String webSiteUrl;
	private String companyPlan;
	private String registrationDate;
	
	/**
	 * Null until __setDaoSession is called, and not serialized because it is transient.
	 */
	private transient DaoSession daoSession;
	private transient TimeDoctorUserDao myDao;
	
	/** Used to resolve relations */
    private Long timeDoctorCompany__resolvedKey;

	/**
	 * Cached company, valid only while timeDoctorCompany__resolvedKey equals companyId.
	 */
	private TimeDoctorCompany timeDoctorCompany;

	/**
	 * The prefsId value that timeDoctorUserPreferences was last loaded or set for; null means
	 * nothing has been resolved yet.
	 */
	private Long timeDoctorUserPreferences__resolvedKey;

	private TimeDoctorUserPreferences timeDoctorUserPreferences;

	public TimeDoctorUser() {}

	public TimeDoctorUser(Long id) {
		this.id = id;
	}

	/**
	 * Sets every persisted field, but leaves both relation caches unresolved, so the first call to
	 * either relation getter loads from the database.
	 */
	public TimeDoctorUser(
			Long id,
			String authKey, 
			byte[] avatarData,
			String avatarUrl,
			int dbId,
			String domain,
			String email, 
			String integrations,
			Date lastLoggedIn, 
			String name, 
			String role,
			long timeZoneOffset, 
			boolean isMobileTimeAllowed, 
			boolean isPermanentTasksOnly,
			Long prefsId,
			Long companyId,
			boolean isLocationTrackingEnabled,
			String webSiteUrl,
			String companyPlan,
			String registrationDate) {
		this.id = id;
		this.authKey = authKey;
		this.avatarData = avatarData;
		this.avatarUrl = avatarUrl;
		this.dbId = dbId;
		this.domain = domain;
		this.email = email;
		this.integrations = integrations;
		this.lastLoggedIn = lastLoggedIn;
		this.name = name;
		this.role = role;
		this.timeZoneOffset = timeZoneOffset;
		this.isMobileTimeAllowed = isMobileTimeAllowed;
		this.isPermanentTasksOnly = isPermanentTasksOnly;
		this.prefsId = prefsId;
		this.companyId = companyId;
		this.isLocationTrackingEnabled = isLocationTrackingEnabled;
		this.webSiteUrl = webSiteUrl;
		this.companyPlan = companyPlan;
		this.registrationDate = registrationDate;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null detaches the entity, after which delete, update and refresh throw.
		myDao = daoSession != null ? daoSession.getTimeDoctorUserDao() : null;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public byte[] getAvatarData() {
		return avatarData;
	}

	public void setAvatarData(byte[] avatarData) {
		this.avatarData = avatarData;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIntegrations() {
		return integrations;
	}

	public void setIntegrations(String integrations) {
		this.integrations = integrations;
	}

	public Date getLastLoggedIn() {
		return lastLoggedIn;
	}

	public void setLastLoggedIn(Date lastLoggedIn) {
		this.lastLoggedIn = lastLoggedIn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public long getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public void setTimeZoneOffset(long timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public boolean getIsMobileTimeAllowed() {
		return isMobileTimeAllowed;
	}

	public void setIsMobileTimeAllowed(boolean isMobileTimeAllowed) {
		this.isMobileTimeAllowed = isMobileTimeAllowed;
	}

	public boolean getIsPermanentTasksOnly() {
		return isPermanentTasksOnly;
	}

	public void setIsPermanentTasksOnly(boolean isPermanentTasksOnly) {
		this.isPermanentTasksOnly = isPermanentTasksOnly;
	}

	public Long getPrefsId() {
		return prefsId;
	}

	public void setPrefsId(Long prefsId) {
		this.prefsId = prefsId;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId){
		this.companyId = companyId;
	}

	public boolean getIsLocationTrackingEnabled() {
		return isLocationTrackingEnabled;
	}

	public void setIsLocationTrackingEnabled(boolean isLocationTrackingEnabled) {
		this.isLocationTrackingEnabled = isLocationTrackingEnabled;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public String getCompanyPlan() {
		return companyPlan;
	}

	public void setCompanyPlan(String companyPlan) {
		this.companyPlan = companyPlan;
	}

	public String getRegistrationDate() {
		return registrationDate;
	}

	public void setRegistrationDate(String registrationDate) {
		this.registrationDate = registrationDate;
	}
	
	public TimeDoctorUserPreferences getTimeDoctorUserPreferences() {
		Long userPreferencesId = this.prefsId;
        // The cache is reused only when a key has been resolved and it equals the current prefsId.
        // For example, after setPrefsId changes the value from 3 to 4, the next call loads record
        // 4.
        if (timeDoctorUserPreferences__resolvedKey == null || !timeDoctorUserPreferences__resolvedKey.equals(userPreferencesId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeDoctorUserPreferencesDao targetDao = daoSession.getTimeDoctorUserPreferencesDao();
            TimeDoctorUserPreferences timeDoctorUserPreferencesNew = targetDao.load(userPreferencesId);
            // The load runs outside the lock. The lock only makes the cached object and its
            // resolved key change together, so they never describe different records.
            synchronized (this) {
            	timeDoctorUserPreferences = timeDoctorUserPreferencesNew;
            	timeDoctorUserPreferences__resolvedKey = userPreferencesId;
            }
        }
        return timeDoctorUserPreferences;
    }

    public void setTimeDoctorUserPreferences(TimeDoctorUserPreferences timeDoctorUserPreferences) {
        synchronized (this) {
            this.timeDoctorUserPreferences = timeDoctorUserPreferences;
            // Keeps prefsId in step with the assigned object and marks it resolved, so the getter
            // does not reload. Passing null clears prefsId.
            this.prefsId = timeDoctorUserPreferences == null ? null : timeDoctorUserPreferences.getId();
            this.timeDoctorUserPreferences__resolvedKey = this.prefsId;
        }
    }

    /**
     * Returns the company related to this particular user.
     * @return
     */
    public TimeDoctorCompany getTimeDoctorCompany() {
    	Long userCompanyId = this.companyId;
        // Same caching rule as getTimeDoctorUserPreferences, here keyed by companyId.
        if (timeDoctorCompany__resolvedKey == null || !timeDoctorCompany__resolvedKey.equals(userCompanyId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeDoctorCompanyDao targetDao = daoSession.getTimeDoctorCompanyDao();
            TimeDoctorCompany newTimeDoctorCompany = targetDao.load(userCompanyId);
            synchronized (this) {
                timeDoctorCompany = newTimeDoctorCompany;
                timeDoctorCompany__resolvedKey = userCompanyId;
            }
        }
        return timeDoctorCompany;
    }

    public void setTimeDoctorCompany(TimeDoctorCompany timeDoctorCompany) {
        synchronized (this) {
            this.timeDoctorCompany = timeDoctorCompany;
            // Passing null clears companyId along with the cached company.
            this.companyId = timeDoctorCompany == null ? null : timeDoctorCompany.getId();
            this.timeDoctorCompany__resolvedKey = this.companyId;
        }
    }
	
	/** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)} */
	public void delete() {
		// Requires an attached session; a user built with a constructor has none until
		// __setDaoSession runs.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)} */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)} */
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}
	
	/**
	 * Gets a bitmap image representation for the current user's avatar stored in the data
	 * store.
	 * @return
	 */
	public Bitmap getAvatar() {
		// Decodes only when the avatar URL passes ModelHelper.validateAvatarUrl for this dbId and
		// there are stored bytes; otherwise returns null. decodeByteArray itself also returns null
		// for bytes it cannot decode.
		if(hasValidAvatar() && ( getAvatarData() != null && getAvatarData().length != 0 ) ) {
			return BitmapFactory.decodeByteArray(getAvatarData(), 0, getAvatarData().length);
		}
		return null;
	}

	/**
	 * Gets a list of companies that are assigned to the particular user in the cache store.
	 * @return
	 */
	public List<TimeDoctorCompany> getCompanies() {
		// Uses BaseModel.getDaoSession() rather than this entity's own session. It matches
		// ParentUserDbId against dbId, not id, and sorts the results by name, ascending.
		return BaseModel.getDaoSession().getTimeDoctorCompanyDao().queryBuilder().where(TimeDoctorCompanyDao.Properties.ParentUserDbId.eq(getDbId())).orderAsc(TimeDoctorCompanyDao.Properties.Name).list();
	}

	/**
	 * Gets a sorted list representation of {@link #getIntegrations()}, or null if the
	 * result is null;
	 * @return
	 */
	public ArrayList<String> getIntegrationsAsList() {
		if(getIntegrations() == null) {
			return null;
		}

		// Entries are not trimmed. "slack,jira" gives [jira, slack], but "slack, jira" keeps "
		// jira" with its leading space, which sorts first. The result is copied into an ArrayList
		// so the caller can add or remove entries, which the fixed-size Arrays.asList list does
		// not allow.
		List<String> integrList = Arrays.asList(getIntegrations().split(","));
		Collections.sort(integrList);
		return new ArrayList<String>(integrList);
	}

	/**
	 * Returns true if the current user has the integration <b>integr</b>.
	 * @param integr
	 * @return
	 */
	public boolean hasIntegration(String integr) {
		List<String> integrList = getIntegrationsAsList();
		if(integrList != null && integr != null) {
			// Exact, case-sensitive match against the split entries, so spacing around commas in
			// the stored string affects the result.
			return integrList.contains(integr);
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the avatar URL is valid for the user's db ID.
	 * @return
	 */
	public boolean hasValidAvatar() {
		return ModelHelper.validateAvatarUrl(getAvatarUrl(), getDbId());
	}
	
	/**
	 * Returns true if the user has a non-blank list of integrations.
	 * @return
	 */
	public boolean hasValidIntegrations() {
		// A string of only spaces counts as having no integrations.
		return getIntegrations() != null && !getIntegrations().trim().isEmpty();
	}

	public boolean isAdmin() {
		// Requires role to be set. The comparison ignores case, so "Admin" matches.
		return getRole().equalsIgnoreCase("admin");
	}

	public boolean isManager() {
		return getRole().equalsIgnoreCase("manager");
	}

	public boolean isRegularUser() {
		return getRole().equalsIgnoreCase("user");
	}

	/**
	 * Records the time difference between the backend company time and this device's time.
	 * @param backendCompanyTime
	 */
	public void storeCompanyTimeOffset(Date backendCompanyTime) {

		if(backendCompanyTime == null) {
			// A null time leaves the previously stored offset unchanged.
			return;
		}

		//get this current mobile device time
		Date deviceTime = new Date();

		//difference between backend and device time in milliseconds
		long timeZoneOffset = backendCompanyTime.getTime() - deviceTime.getTime();
		// For example, a backend time of 12:00:30 read when the device shows 12:00:00 gives 30000.
		// The result is negative when the device clock is ahead.
		LoggingManager.getLogger(getClass()).info( "The following time zone offset has been calculated: " + timeZoneOffset );
		setTimeZoneOffset( timeZoneOffset );
	}

	@Override
	public void receiveImageBytes(byte[] imageBytes) {
		// Only sets the field; nothing here writes the bytes to the database.
		setAvatarData(imageBytes);
	}

	@Override
	public boolean populateWithApiResponse(HashMap<String, String> data, int index) throws Exception {
		// Both keys are built by WebClientUtils.responseDictKey from a field name and the entry
		// index.
		String timeOffset = data.get(WebClientUtils.responseDictKey("CompanyTime",index));
		String idStr = data.get(WebClientUtils.responseDictKey("id", index));
		
		// Both values must be present, or an Exception is thrown and nothing is changed. parseInt
		// throws on non-numeric text, and the offset is set before the id is parsed, so a bad id
		// leaves the new offset in place.
		if(timeOffset != null && idStr != null) {
			setTimeZoneOffset(Integer.parseInt(timeOffset));
			setDbId(Integer.parseInt(idStr));
			return true;
		} else {
			throw new Exception("Invalid user entry in response data.");
		}
	}

	@Override
	public void populateToApiParameters(HashMap<String, String> data, int index) {
		// Writes the same two keys that populateWithApiResponse reads, using the same index.
		data.put(WebClientUtils.responseDictKey("CompanyTime",index), String.valueOf(getTimeZoneOffset()) );
		data.put(WebClientUtils.responseDictKey("id",index), String.valueOf(getDbId()) );
	}
	
}
