/*
 * Maps TimeDoctorProject objects to rows of the TIME_DOCTOR_PROJECT SQLite table for greenDAO.
 * Properties ordinals are the cursor offsets, bind indexes are those ordinals plus one, and
 * createTable lists the columns in the same order. Booleans are stored as INTEGER 1 or 0 and any
 * non-zero value reads back as true, while dates are stored as epoch milliseconds. isLocalCopy is
 * the only boolean whose column may hold NULL.
 */
package com.garvero.timedoctor.service.model.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TIME_DOCTOR_PROJECT.
 */
public class TimeDoctorProjectDao extends AbstractDao<TimeDoctorProject, Long> {

    public static final String TABLENAME = "TIME_DOCTOR_PROJECT";

    /**
     * Properties of entity TimeDoctorProject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Holds the project_id from the server response, separate from the local _id key.
         */
        public final static Property DbId = new Property(1, int.class, "dbId", false, "DB_ID");
        public final static Property Deleted = new Property(2, boolean.class, "deleted", false, "DELETED");
        public final static Property ModifiedAt = new Property(3, java.util.Date.class, "modifiedAt", false, "MODIFIED_AT");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Options = new Property(5, String.class, "options", false, "OPTIONS");
        public final static Property SynchronizedAt = new Property(6, java.util.Date.class, "synchronizedAt", false, "SYNCHRONIZED_AT");
        public final static Property UserId = new Property(7, int.class, "userId", false, "USER_ID");
        /**
         * A boxed Boolean, so the column can hold NULL as a third state besides true and false.
         */
        public final static Property IsLocalCopy = new Property(8, Boolean.class, "isLocalCopy", false, "IS_LOCAL_COPY");
    };


    public TimeDoctorProjectDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; no field keeps it and entities are not given it.
     */
    public TimeDoctorProjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NAME and OPTIONS are NOT NULL, which is why populateWithApiResponse turns missing
        // options into an empty string.
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_PROJECT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DB_ID' INTEGER NOT NULL ," + // 1: dbId
                "'DELETED' INTEGER NOT NULL ," + // 2: deleted
                "'MODIFIED_AT' INTEGER," + // 3: modifiedAt
                "'NAME' TEXT NOT NULL ," + // 4: name
                "'OPTIONS' TEXT NOT NULL ," + // 5: options
                "'SYNCHRONIZED_AT' INTEGER," + // 6: synchronizedAt
                "'USER_ID' INTEGER NOT NULL ," + // 7: userId
                "'IS_LOCAL_COPY' INTEGER);"); // 8: isLocalCopy
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_PROJECT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorProject entity) {
        // Clearing first leaves every parameter skipped below as NULL instead of a value from the
        // previous row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getDbId());
        // deleted is a primitive and is always bound, as 1 or 0.
        stmt.bindLong(3, entity.getDeleted() ? 1L: 0L);
 
        java.util.Date modifiedAt = entity.getModifiedAt();
        if (modifiedAt != null) {
            stmt.bindLong(4, modifiedAt.getTime());
        }
        // Name and options are bound with no null check, so they must be non-null here to meet
        // their NOT NULL columns.
        stmt.bindString(5, entity.getName());
        stmt.bindString(6, entity.getOptions());
 
        java.util.Date synchronizedAt = entity.getSynchronizedAt();
        if (synchronizedAt != null) {
            stmt.bindLong(7, synchronizedAt.getTime());
        }
        stmt.bindLong(8, entity.getUserId());
 
        Boolean isLocalCopy = entity.getIsLocalCopy();
        if (isLocalCopy != null) {
            // A null isLocalCopy is left unbound and stored as NULL; otherwise true and false
            // become 1 and 0.
            stmt.bindLong(9, isLocalCopy ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);    
    }    

    /** @inheritdoc */
    @Override
    public TimeDoctorProject readEntity(Cursor cursor, int offset) {
        // Argument order must match the TimeDoctorProject constructor and the Properties ordinals.
        TimeDoctorProject entity = new TimeDoctorProject( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // dbId
            cursor.getShort(offset + 2) != 0, // deleted
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // modifiedAt
            cursor.getString(offset + 4), // name
            cursor.getString(offset + 5), // options
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // synchronizedAt
            cursor.getInt(offset + 7), // userId
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0 // isLocalCopy
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeDoctorProject entity, int offset) {
        // Applies the same mapping as the constructor path, but to an existing instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDbId(cursor.getInt(offset + 1));
        entity.setDeleted(cursor.getShort(offset + 2) != 0);
        entity.setModifiedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setName(cursor.getString(offset + 4));
        entity.setOptions(cursor.getString(offset + 5));
        entity.setSynchronizedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setUserId(cursor.getInt(offset + 7));
        entity.setIsLocalCopy(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorProject entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY and so aliases SQLite's rowid, so the insert's row id
        // becomes the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeDoctorProject entity) {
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
        return true;
    }
    
}
