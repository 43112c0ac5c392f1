/*
 * Maps TimeDoctorLocation objects to rows of the TIME_DOCTOR_LOCATION SQLite table for greenDAO.
 * The Properties ordinals are the cursor column offsets, the statement bind indexes are those
 * ordinals plus one, and createTable declares the columns in the same order, so all three must
 * change together. Dates are stored as epoch milliseconds and nullable fields become SQL NULL,
 * while latitude, longitude and user id are primitives with NOT NULL columns. The session passed
 * to the second constructor is handed to each attached entity.
 */
package com.garvero.timedoctor.service.model.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TIME_DOCTOR_LOCATION.
 */
public class TimeDoctorLocationDao extends AbstractDao<TimeDoctorLocation, Long> {

    public static final String TABLENAME = "TIME_DOCTOR_LOCATION";

    /**
     * Properties of entity TimeDoctorLocation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key; the true flag marks it as the primary key, stored in the "_id"
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Accuracy = new Property(1, Float.class, "accuracy", false, "ACCURACY");
        public final static Property Altitude = new Property(2, Double.class, "altitude", false, "ALTITUDE");
        public final static Property Date = new Property(3, java.util.Date.class, "date", false, "DATE");
        public final static Property Direction = new Property(4, Float.class, "direction", false, "DIRECTION");
        public final static Property Latitude = new Property(5, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(6, double.class, "longitude", false, "LONGITUDE");
        public final static Property Speed = new Property(7, Float.class, "speed", false, "SPEED");
        /**
         * A null sync date marks a fix not yet uploaded; the upload query filters on it with
         * isNull.
         */
        public final static Property SyncDate = new Property(8, java.util.Date.class, "syncDate", false, "SYNC_DATE");
        public final static Property UserId = new Property(9, int.class, "userId", false, "USER_ID");
        public final static Property TimeTrackingEntryId = new Property(10, Long.class, "timeTrackingEntryId", false, "TIME_TRACKING_ENTRY_ID");
    };

    /**
     * Stays null when the DAO is built with the one-argument constructor, in which case
     * attachEntity hands null to entities.
     */
    private DaoSession daoSession;


    public TimeDoctorLocationDao(DaoConfig config) {
        super(config);
    }
    
    public TimeDoctorLocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing on an existing table instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_LOCATION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ACCURACY' REAL," + // 1: accuracy
                "'ALTITUDE' REAL," + // 2: altitude
                "'DATE' INTEGER," + // 3: date
                "'DIRECTION' REAL," + // 4: direction
                "'LATITUDE' REAL NOT NULL ," + // 5: latitude
                "'LONGITUDE' REAL NOT NULL ," + // 6: longitude
                "'SPEED' REAL," + // 7: speed
                "'SYNC_DATE' INTEGER," + // 8: syncDate
                "'USER_ID' INTEGER NOT NULL ," + // 9: userId
                "'TIME_TRACKING_ENTRY_ID' INTEGER);"); // 10: timeTrackingEntryId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_LOCATION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorLocation entity) {
        // Clearing first leaves every skipped nullable parameter as NULL rather than a value from
        // the previous row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound so SQLite assigns the rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Float accuracy = entity.getAccuracy();
        if (accuracy != null) {
            stmt.bindDouble(2, accuracy);
        }
 
        Double altitude = entity.getAltitude();
        if (altitude != null) {
            stmt.bindDouble(3, altitude);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as milliseconds since the epoch: a Date 1000 ms after the epoch is bound as
            // 1000.
            stmt.bindLong(4, date.getTime());
        }
 
        Float direction = entity.getDirection();
        if (direction != null) {
            stmt.bindDouble(5, direction);
        }
        // Latitude and longitude are primitive doubles and are always bound, matching their NOT
        // NULL columns.
        stmt.bindDouble(6, entity.getLatitude());
        stmt.bindDouble(7, entity.getLongitude());
 
        Float speed = entity.getSpeed();
        if (speed != null) {
            stmt.bindDouble(8, speed);
        }
 
        java.util.Date syncDate = entity.getSyncDate();
        if (syncDate != null) {
            stmt.bindLong(9, syncDate.getTime());
        }
        stmt.bindLong(10, entity.getUserId());
 
        Long timeTrackingEntryId = entity.getTimeTrackingEntryId();
        if (timeTrackingEntryId != null) {
            stmt.bindLong(11, timeTrackingEntryId);
        }
    }

    @Override
    protected void attachEntity(TimeDoctorLocation entity) {
        super.attachEntity(entity);
        // Runs after the base class bookkeeping, so entities loaded or inserted through this DAO
        // hold a reference to the session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row that starts at offset, hence offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);    
    }    

    /** @inheritdoc */
    @Override
    public TimeDoctorLocation readEntity(Cursor cursor, int offset) {
        // Arguments must follow the constructor's parameter order and the Properties ordinals;
        // offset lets the entity's columns start partway into the cursor row.
        TimeDoctorLocation entity = new TimeDoctorLocation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getFloat(offset + 1), // accuracy
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // altitude
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // date
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // direction
            cursor.getDouble(offset + 5), // latitude
            cursor.getDouble(offset + 6), // longitude
            cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // speed
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // syncDate
            cursor.getInt(offset + 9), // userId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // timeTrackingEntryId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeDoctorLocation entity, int offset) {
        // Applies the same column mapping as the constructor path, but refreshes an existing
        // instance in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAccuracy(cursor.isNull(offset + 1) ? null : cursor.getFloat(offset + 1));
        entity.setAltitude(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setDirection(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setLatitude(cursor.getDouble(offset + 5));
        entity.setLongitude(cursor.getDouble(offset + 6));
        entity.setSpeed(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setSyncDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setUserId(cursor.getInt(offset + 9));
        entity.setTimeTrackingEntryId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorLocation entity, long rowId) {
        // The _id INTEGER PRIMARY KEY column aliases SQLite's rowid, so the insert's row id is the
        // new key and is written back to the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeDoctorLocation entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells greenDAO that entity instances may be updated in place from database rows.
        return true;
    }
    
}
