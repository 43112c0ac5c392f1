/*
 * Holds one recorded position fix for a user, with optional accuracy, altitude, direction and
 * speed, and a link to the TimeTrackingEntry it was taken under. When the entity is loaded through
 * a DaoSession, __setDaoSession stores the session and its location DAO. getTimeTrackingEntry,
 * delete, update and refresh need these and throw DaoException while the entity is detached.
 * populateToApiParameters flattens the fix into an indexed request parameter map and resolves the
 * linked entry to get its task id, so it also needs either an attached session or a relation set
 * directly.
 */
package com.garvero.timedoctor.service.model.entities;

import com.garvero.timedoctor.service.webclient.WebClientUtils;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.HashMap;

/**
 * Entity mapped to table TIME_DOCTOR_LOCATION.
 */
public class TimeDoctorLocation {

    private Long id;
    private Float accuracy;
    private Double altitude;
    private java.util.Date date;
    private Float direction;
    /**
     * Latitude and longitude are primitives, so they always carry a value and default to 0.0 when
     * never set.
     */
    private double latitude;
    private double longitude;
    private Float speed;
    private java.util.Date syncDate;
    private int userId;
    /**
     * Foreign key of the linked TimeTrackingEntry; setTimeTrackingEntry keeps it in step with the
     * cached object.
     */
    private Long timeTrackingEntryId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TimeDoctorLocationDao myDao;

    /**
     * Cached related entry; it is valid only while timeTrackingEntry__resolvedKey equals
     * timeTrackingEntryId.
     */
    private TimeTrackingEntry timeTrackingEntry;
    /**
     * Id the cached entry was loaded or set for; null means the relation has not been resolved
     * yet.
     */
    private Long timeTrackingEntry__resolvedKey;


    public TimeDoctorLocation() {
    }

    public TimeDoctorLocation(Long id) {
        this.id = id;
    }

    /**
     * Fills only the persisted columns; the relation cache stays empty, so the first
     * getTimeTrackingEntry call loads the entry from the DAO.
     */
    public TimeDoctorLocation(Long id, Float accuracy, Double altitude, java.util.Date date, Float direction, double latitude, double longitude, Float speed, java.util.Date syncDate, int userId, Long timeTrackingEntryId) {
        this.id = id;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.date = date;
        this.direction = direction;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.syncDate = syncDate;
        this.userId = userId;
        this.timeTrackingEntryId = timeTrackingEntryId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: both fields become null, and the DAO-backed methods
        // then throw.
        myDao = daoSession != null ? daoSession.getTimeDoctorLocationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public Float getDirection() {
        return direction;
    }

    public void setDirection(Float direction) {
        this.direction = direction;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public java.util.Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(java.util.Date syncDate) {
        this.syncDate = syncDate;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Long getTimeTrackingEntryId() {
        return timeTrackingEntryId;
    }

    public void setTimeTrackingEntryId(Long timeTrackingEntryId) {
        this.timeTrackingEntryId = timeTrackingEntryId;
    }

    /** To-one relationship, resolved on first access. */
    public TimeTrackingEntry getTimeTrackingEntry() {
        Long __key = this.timeTrackingEntryId;
        // Reloads when the relation was never resolved or the id changed since the last load. For
        // example, with resolvedKey 5 and timeTrackingEntryId later set to 7, the entry with id 7
        // is loaded.
        if (timeTrackingEntry__resolvedKey == null || !timeTrackingEntry__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeTrackingEntry timeTrackingEntryNew = daoSession.getTimeTrackingEntryDao().load(__key);
            // The load runs outside the lock; only the cached object and its key are assigned
            // together under it, so they stay paired.
            synchronized (this) {
                timeTrackingEntry = timeTrackingEntryNew;
            	timeTrackingEntry__resolvedKey = __key;
            }
        }
        return timeTrackingEntry;
    }

    public void setTimeTrackingEntry(TimeTrackingEntry timeTrackingEntry) {
        synchronized (this) {
            this.timeTrackingEntry = timeTrackingEntry;
            // Setting a null entry clears the id as well. For an entry that has no id yet, the
            // resolved key becomes null, so the next getTimeTrackingEntry call goes back to the
            // DAO instead of using this object.
            timeTrackingEntryId = timeTrackingEntry == null ? null : timeTrackingEntry.getId();
            timeTrackingEntry__resolvedKey = timeTrackingEntryId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is null until __setDaoSession receives a non-null session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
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

    public void populateToApiParameters(HashMap<String, String> parameters, int bodyIndex) {
        // Date, latitude, longitude and task_id are always written under keys built from
        // bodyIndex, so several locations can share one parameter map at different indices.
        parameters.put(WebClientUtils.responseDictKey("date", bodyIndex), WebClientUtils.dateToApiFormatString(getDate(), false));
        parameters.put(WebClientUtils.responseDictKey("latitude", bodyIndex), String.valueOf(getLatitude()));
        parameters.put(WebClientUtils.responseDictKey("longitude", bodyIndex), String.valueOf(getLongitude()));
        // Resolves the relation. It throws DaoException when the entity is detached and no entry
        // was set, and fails if the entry resolves to null.
        parameters.put(WebClientUtils.responseDictKey("task_id", bodyIndex), String.valueOf(getTimeTrackingEntry().getTaskId()));

        // Optional measurements are left out of the map when null rather than being sent as empty
        // strings.
        if(getAccuracy() != null) {
            parameters.put(WebClientUtils.responseDictKey("accuracy", bodyIndex), String.valueOf(getAccuracy()));
        }
        if(getAltitude() != null) {
            parameters.put(WebClientUtils.responseDictKey("altitude", bodyIndex), String.valueOf(getAltitude()));
        }
        if(getDirection() != null) {
            parameters.put(WebClientUtils.responseDictKey("direction", bodyIndex), String.valueOf(getDirection()));
        }
        if(getSpeed() != null) {
            parameters.put(WebClientUtils.responseDictKey("speed", bodyIndex), String.valueOf(getSpeed()));
        }
    }
}
