/*
 * Maps TimeDoctorTeamUserStatus objects to rows of a six-column SQLite table through greenDAO's
 * AbstractDao, keyed by a Long row id. The column order is fixed in createTable and must match
 * three other places: the Properties ordinals, the 1-based parameter indexes in bindValues, and
 * the offset+n reads in both readEntity methods. Nullable fields are written as SQL NULL and read
 * back as Java null. The Date column is stored as epoch milliseconds. createTable and dropTable
 * are static, so schema setup can run before any DAO instance exists.
 */
package com.garvero.timedoctor.service.model.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "TIME_DOCTOR_TEAM_USER_STATUS".
*/
public class TimeDoctorTeamUserStatusDao extends AbstractDao<TimeDoctorTeamUserStatus, Long> {

    public static final String TABLENAME = "TIME_DOCTOR_TEAM_USER_STATUS";

    /**
     * Properties of entity TimeDoctorTeamUserStatus.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 5 follow the column order in createTable. Id maps to the "_id" primary key
         * column rather than an "ID" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LastWorkedOn = new Property(1, java.util.Date.class, "lastWorkedOn", false, "LAST_WORKED_ON");
        public final static Property Status = new Property(2, String.class, "status", false, "STATUS");
        public final static Property TaskId = new Property(3, Integer.class, "taskId", false, "TASK_ID");
        public final static Property TaskName = new Property(4, String.class, "taskName", false, "TASK_NAME");
        /**
         * userId is a primitive int, which is why its column is declared NOT NULL and why it is
         * never null-checked when binding or reading.
         */
        public final static Property UserId = new Property(5, int.class, "userId", false, "USER_ID");
    }


    public TimeDoctorTeamUserStatusDao(DaoConfig config) {
        super(config);
    }
    
    public TimeDoctorTeamUserStatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS ...", so running
        // it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_TEAM_USER_STATUS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LAST_WORKED_ON' INTEGER," + // 1: lastWorkedOn
                "'STATUS' TEXT," + // 2: status
                "'TASK_ID' INTEGER," + // 3: taskId
                "'TASK_NAME' TEXT," + // 4: taskName
                "'USER_ID' INTEGER NOT NULL );"); // 5: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_TEAM_USER_STATUS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorTeamUserStatus entity) {
        // The statement may be reused across entities, and null fields are skipped below. Clearing
        // first makes every skipped parameter bind as NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns the INTEGER PRIMARY KEY itself
        // on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date lastWorkedOn = entity.getLastWorkedOn();
        if (lastWorkedOn != null) {
            // The date is stored as milliseconds since the epoch, and readEntity rebuilds it with
            // new Date(long), so the value round-trips exactly.
            stmt.bindLong(2, lastWorkedOn.getTime());
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }
 
        Integer taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindLong(4, taskId);
        }
 
        String taskName = entity.getTaskName();
        if (taskName != null) {
            stmt.bindString(5, taskName);
        }
        // Always bound, because userId cannot be null.
        stmt.bindLong(6, entity.getUserId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets a cursor hold this table's columns after other columns; the key is
        // always the first of the six.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeDoctorTeamUserStatus readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first, because getLong or getInt on a NULL
        // column would give 0 instead of null.
        TimeDoctorTeamUserStatus entity = new TimeDoctorTeamUserStatus( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // lastWorkedOn
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // status
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // taskId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // taskName
            cursor.getInt(offset + 5) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeDoctorTeamUserStatus entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same offsets as the
        // constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLastWorkedOn(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTaskId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTaskName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUserId(cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorTeamUserStatus entity, long rowId) {
        // Writes the SQLite rowid back into the entity, so a later update or delete on this object
        // targets the row just inserted.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeDoctorTeamUserStatus entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that entities of this type may be updated after insertion.
        return true;
    }
    
}
