/*
 * Holds one team member as a row of TIME_DOCTOR_TEAM_USER, and can delete, update and refresh
 * itself once a DaoSession has attached it. Instances come either from an indexed API response map
 * through populateWithApiResponse, or from localTeamUserPlaceholder, which flags them as
 * local-only. The avatar is kept as raw bytes: receiveImageBytes stores them and stamps the
 * download time, getAvatarNeedsUpdating uses that stamp to ask for a refetch, and getAvatar
 * decodes the bytes or falls back to a default drawable. The linked status is loaded lazily
 * through statusId and cached against the key it was loaded for.
 */
package com.garvero.timedoctor.service.model.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.ModelHelper;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.webclient.ImageDownloaderReceiver;
import com.garvero.timedoctor.service.webclient.WebClientUtils;
import com.garvero.timedoctor.utils.TextHelper;

import de.greenrobot.dao.DaoException;

import java.util.Date;

public class TimeDoctorTeamUser implements ImageDownloaderReceiver {

    private Long id;
    private byte[] avatarData;
    private java.util.Date avatarDownloadedOn;
    private String avatarUrl;
    /**
     * User id taken from the API's user_id field. It is separate from the row key id, and
     * isCurrentUser compares it with the logged-in user.
     */
    private int dbId;
    private boolean isLocalOnlyEntity;
    private String name;
    private int parentUserDbId;
    /**
     * Row key of the linked TimeDoctorTeamUserStatus. It may be null, which means no status.
     */
    private Long statusId;

    /**
     * Set only by __setDaoSession. While these are null, delete, update, refresh and status
     * loading throw DaoException.
     */
    private transient DaoSession daoSession;
    private transient TimeDoctorTeamUserDao myDao;

    private TimeDoctorTeamUserStatus timeDoctorTeamUserStatus;
    /**
     * Key the cached status was loaded for. When it differs from statusId, the next
     * getTimeDoctorTeamUserStatus call reloads.
     */
    private Long timeDoctorTeamUserStatus__resolvedKey;

    public TimeDoctorTeamUser() {
    }

    public TimeDoctorTeamUser(Long id) {
        this.id = id;
    }

    public TimeDoctorTeamUser(Long id, byte[] avatarData, java.util.Date avatarDownloadedOn, String avatarUrl, int dbId, boolean isLocalOnlyEntity, String name, int parentUserDbId, Long statusId) {
        this.id = id;
        this.avatarData = avatarData;
        this.avatarDownloadedOn = avatarDownloadedOn;
        this.avatarUrl = avatarUrl;
        this.dbId = dbId;
        this.isLocalOnlyEntity = isLocalOnlyEntity;
        this.name = name;
        this.parentUserDbId = parentUserDbId;
        this.statusId = statusId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getTimeDoctorTeamUserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getAvatarData() {
        return avatarData;
    }

    public void setAvatarData(byte[] avatarData) {
        this.avatarData = avatarData;
    }

    public java.util.Date getAvatarDownloadedOn() {
        return avatarDownloadedOn;
    }

    public void setAvatarDownloadedOn(java.util.Date avatarDownloadedOn) {
        this.avatarDownloadedOn = avatarDownloadedOn;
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

    public boolean getIsLocalOnlyEntity() {
        return isLocalOnlyEntity;
    }

    public void setIsLocalOnlyEntity(boolean isLocalOnlyEntity) {
        this.isLocalOnlyEntity = isLocalOnlyEntity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentUserDbId() {
        return parentUserDbId;
    }

    public void setParentUserDbId(int parentUserDbId) {
        this.parentUserDbId = parentUserDbId;
    }

    public Long getStatusId() {
        return statusId;
    }

    public void setStatusId(Long statusId) {
        this.statusId = statusId;
    }

    /** To-one relationship, resolved on first access. */
    public TimeDoctorTeamUserStatus getTimeDoctorTeamUserStatus() {
        Long __key = this.statusId;
        // Reloads only when nothing is cached yet or statusId has changed since the last load. For
        // example, after setStatusId(7) with a cached key of 5, the next call loads row 7. A null
        // statusId leaves the resolved key null, so every call goes back to the DAO.
        if (timeDoctorTeamUserStatus__resolvedKey == null || !timeDoctorTeamUserStatus__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeDoctorTeamUserStatusDao targetDao = daoSession.getTimeDoctorTeamUserStatusDao();
            TimeDoctorTeamUserStatus timeDoctorTeamUserStatusNew = targetDao.load(__key);
            // The cached object and its key are replaced together under the entity's lock, so the
            // pair stays consistent with concurrent calls to setTimeDoctorTeamUserStatus.
            synchronized (this) {
                timeDoctorTeamUserStatus = timeDoctorTeamUserStatusNew;
            	timeDoctorTeamUserStatus__resolvedKey = __key;
            }
        }
        return timeDoctorTeamUserStatus;
    }

    public void setTimeDoctorTeamUserStatus(TimeDoctorTeamUserStatus timeDoctorTeamUserStatus) {
        synchronized (this) {
            this.timeDoctorTeamUserStatus = timeDoctorTeamUserStatus;
            // Keeps statusId and the resolved key in step, so the next getter returns this object
            // without a database read. Passing null clears both.
            statusId = timeDoctorTeamUserStatus == null ? null : timeDoctorTeamUserStatus.getId();
            timeDoctorTeamUserStatus__resolvedKey = statusId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Works through the DAO handed over by attachEntity, so an instance built with new and
        // never inserted or loaded throws above instead.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public static TimeDoctorTeamUser teamUserFromApiResponseAtIndex(java.util.HashMap<String, String> apiResponse, int index,
    		                                                        int parentId) throws Exception {
    	
    	// Returns the new entity even when populateWithApiResponse rejects the row, in which case
    	// name stays null and dbId stays 0.
    	TimeDoctorTeamUser teamUser = new TimeDoctorTeamUser();
    	
        teamUser.populateWithApiResponse(apiResponse, index, parentId);
        return teamUser;
    	
    }
    
    public static TimeDoctorTeamUser localTeamUserPlaceholder(int dbId, int parentUserDbId, String name,
                                                              String avatarUrl) {

        // Has no row key and is not persisted here. The local-only flag is what tells it apart
        // from members built from the API.
        TimeDoctorTeamUser placeholder = new TimeDoctorTeamUser();
        placeholder.setAvatarUrl(avatarUrl);
        placeholder.setName(name);
        placeholder.setDbId(dbId);
        placeholder.setParentUserDbId(parentUserDbId);
        placeholder.setIsLocalOnlyEntity(true);
        return placeholder;

    }

    public boolean populateWithApiResponse(java.util.HashMap<String, String> apiResponse, int index,
    		                               int parentUserDbId) throws Exception {

        // Keys are built per index, so one flat map can carry many members, each under its own
        // index.
        String avatar = apiResponse.get(WebClientUtils.responseDictKey("avatar", index));
        String name = apiResponse.get(WebClientUtils.responseDictKey("name", index));
        String userId =  apiResponse.get(WebClientUtils.responseDictKey("user_id", index));
        int dbId;

        // A missing name or user_id rejects the row before any setter runs, leaving the entity
        // untouched. A missing avatar is allowed and stored as null.
        if (name == null || userId == null) {
            return false;
        }

        setAvatarUrl(avatar);

        setName(TextHelper.stripHtmlCharacters(name));

        // Throws NumberFormatException for a non-numeric user_id. By then the avatar and name are
        // already overwritten.
        dbId = Integer.parseInt(userId);
        setDbId(dbId);

        setParentUserDbId(parentUserDbId);

        setIsLocalOnlyEntity(false);

        return true;
    }

    public boolean getAvatarNeedsUpdating() {

        // Without a valid avatar URL there is nothing to fetch, so the answer is never true.
        if (hasValidAvatar() == false) {
            return false;
        }

        if (getAvatarDownloadedOn() == null) {
            return true;
        }

        Date nowDate = new Date();
        // The age in milliseconds must exceed 86400000, which is 24 hours. For example, a stamp of
        // 1000 with a current time of 86401001 gives 86400001, so the avatar is refetched; at
        // exactly 86400000 it is not.
        return (nowDate.getTime() - getAvatarDownloadedOn().getTime() > 86400000L);

    }

    public Bitmap getAvatar(boolean returnDefaultIfAvatarIsMissing) {

        // Needs both a valid URL and non-empty bytes, so stored bytes are ignored when URL
        // validation fails.
        if (hasValidPreloadedAvatar() == false) {
            if (returnDefaultIfAvatarIsMissing == true) {
                return BitmapFactory.decodeResource(TimeDoctorApplication.context().getResources(),
                                                    R.drawable.common_icon_user_image);
            } else {
                return null;
            }
        }

        // Decodes the stored bytes on every call, with no caching of the resulting Bitmap.
        return BitmapFactory.decodeByteArray(getAvatarData(), 0, getAvatarData().length);

    }
    
    public boolean hasValidAvatar() {
        // Validity depends on both the URL and the member's dbId, as judged by ModelHelper.
        return ModelHelper.validateAvatarUrl(getAvatarUrl(), getDbId());
    }

    public boolean hasValidPreloadedAvatar() {
        return  (hasValidAvatar() == true && getAvatarData() != null && getAvatarData().length > 0);
    }

    public boolean isCurrentUser() {
        return (getDbId() == UserModel.instance().getActualUserId());
    }

    @Override
    public void receiveImageBytes(byte[] data) {
        // Updates memory only; update() must be called afterwards to write the bytes and the
        // timestamp to the table.
        setAvatarData(data);
        setAvatarDownloadedOn(new Date());
    }

    // KEEP METHODS END

}
