/*
 * Maps TimeDoctorFolder objects to and from rows of the TIME_DOCTOR_FOLDER SQLite table for the
 * greenDAO AbstractDao base class, keyed by the nullable Long id. createTable and dropTable manage
 * the schema. bindValues writes an entity into an insert or update statement, and the two
 * readEntity methods rebuild one from a cursor; all of them use the column order listed in
 * Properties. Booleans are stored as 0/1 integers and dates as epoch milliseconds, and a null
 * field leaves its column NULL. After an insert, updateKeyAfterInsert hands the new row id back to
 * the entity.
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
 * DAO for table TIME_DOCTOR_FOLDER.
 */
public class TimeDoctorFolderDao extends AbstractDao<TimeDoctorFolder, Long> {

    /**
     * The same table name is written as a literal in createTable and dropTable, so a rename has to
     * change all three.
     */
    public static final String TABLENAME = "TIME_DOCTOR_FOLDER";

    /**
     * Properties of entity TimeDoctorFolder.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column position: ordinal 0 here is bind index 1 in bindValues and
         * cursor offset+0 in readEntity, and each later property shifts by one in both. Only Id is
         * flagged as primary key and maps to "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DbId = new Property(1, int.class, "dbId", false, "DB_ID");
        public final static Property NotDeleted = new Property(2, Boolean.class, "notDeleted", false, "NOT_DELETED");
        public final static Property ModifiedAt = new Property(3, java.util.Date.class, "modifiedAt", false, "MODIFIED_AT");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property SynchronizedAt = new Property(5, java.util.Date.class, "synchronizedAt", false, "SYNCHRONIZED_AT");
        public final static Property Type = new Property(6, Integer.class, "type", false, "TYPE");
        public final static Property UserId = new Property(7, int.class, "userId", false, "USER_ID");
        public final static Property Weight = new Property(8, Float.class, "weight", false, "WEIGHT");
        public final static Property IsLocalCopy = new Property(9, Boolean.class, "isLocalCopy", false, "IS_LOCAL_COPY");
        public final static Property DeleteFolderOnly = new Property(10, Boolean.class, "deleteFolderOnly", false, "DELETE_FOLDER_ONLY");
    };


    public TimeDoctorFolderDao(DaoConfig config) {
        super(config);
    }
    
    public TimeDoctorFolderDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS
        // 'TIME_DOCTOR_FOLDER' (...)", so calling it on a database that already has the table does
        // not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DB_ID, NAME and USER_ID are NOT NULL, matching the entity's primitive or not-null
        // fields. "_id INTEGER PRIMARY KEY" aliases SQLite's rowid, so a row inserted with no id
        // gets one assigned.
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_FOLDER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DB_ID' INTEGER NOT NULL ," + // 1: dbId
                "'NOT_DELETED' INTEGER," + // 2: notDeleted
                "'MODIFIED_AT' INTEGER," + // 3: modifiedAt
                "'NAME' TEXT NOT NULL ," + // 4: name
                "'SYNCHRONIZED_AT' INTEGER," + // 5: synchronizedAt
                "'TYPE' INTEGER," + // 6: type
                "'USER_ID' INTEGER NOT NULL ," + // 7: userId
                "'WEIGHT' REAL," + // 8: weight
                "'IS_LOCAL_COPY' INTEGER," + // 9: isLocalCopy
                "'DELETE_FOLDER_ONLY' INTEGER);"); // 10: deleteFolderOnly
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists adds "IF EXISTS " so dropping a table that is absent does not raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_FOLDER'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorFolder entity) {
        // Nullable fields below are skipped rather than bound to NULL, so clearing first stops a
        // reused statement from keeping the previous entity's values in those slots.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite bind indices start at 1, so a Properties ordinal n binds at n + 1.
            stmt.bindLong(1, id);
        }
        // dbId is a primitive and is always bound; an entity that never had it set stores 0.
        stmt.bindLong(2, entity.getDbId());
 
        Boolean notDeleted = entity.getNotDeleted();
        if (notDeleted != null) {
            // true is stored as 1 and false as 0; readEntity reads any nonzero value back as true.
            stmt.bindLong(3, notDeleted ? 1L: 0L);
        }
 
        java.util.Date modifiedAt = entity.getModifiedAt();
        if (modifiedAt != null) {
            // Dates are stored as milliseconds since the epoch, and readEntity turns them back
            // into Date objects.
            stmt.bindLong(4, modifiedAt.getTime());
        }
        // Name is bound unconditionally, and Android's bindString rejects null, so name must be
        // set before an insert or update.
        stmt.bindString(5, entity.getName());
 
        java.util.Date synchronizedAt = entity.getSynchronizedAt();
        if (synchronizedAt != null) {
            stmt.bindLong(6, synchronizedAt.getTime());
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(7, type);
        }
        stmt.bindLong(8, entity.getUserId());
 
        Float weight = entity.getWeight();
        if (weight != null) {
            // The Float is widened to double for the REAL column.
            stmt.bindDouble(9, weight);
        }
 
        Boolean isLocalCopy = entity.getIsLocalCopy();
        if (isLocalCopy != null) {
            stmt.bindLong(10, isLocalCopy ? 1L: 0L);
        }
 
        Boolean deleteFolderOnly = entity.getDeleteFolderOnly();
        if (deleteFolderOnly != null) {
            stmt.bindLong(11, deleteFolderOnly ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when this table's columns start partway through a wider
        // cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);    
    }    

    /** @inheritdoc */
    @Override
    public TimeDoctorFolder readEntity(Cursor cursor, int offset) {
        // The NOT NULL columns dbId, name and userId are read without null checks. Every other
        // column maps SQL NULL back to a Java null.
        TimeDoctorFolder entity = new TimeDoctorFolder( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // dbId
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // notDeleted
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // modifiedAt
            cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // synchronizedAt
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // type
            cursor.getInt(offset + 7), // userId
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8), // weight
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isLocalCopy
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0 // deleteFolderOnly
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeDoctorFolder entity, int offset) {
        // Overwrites every field of an existing instance, the id included, instead of creating a
        // new object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDbId(cursor.getInt(offset + 1));
        entity.setNotDeleted(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setModifiedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setName(cursor.getString(offset + 4));
        entity.setSynchronizedAt(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setUserId(cursor.getInt(offset + 7));
        entity.setWeight(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        entity.setIsLocalCopy(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setDeleteFolderOnly(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorFolder entity, long rowId) {
        // Because "_id" aliases rowid, the rowid returned by the insert is the entity's primary
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeDoctorFolder entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows the base class to run update operations on folder rows.
        return true;
    }
    
}
