/*
 * Maps TimeDoctorTask objects to rows of the SQLite table TIME_DOCTOR_TASK through greenDAO's
 * AbstractDao, keyed by the Long id in the _id column. Properties, createTable, bindValues and
 * both readEntity methods share one column order from 0 to 10, so adding or moving a column means
 * changing all of them together. Dates are stored as epoch milliseconds in INTEGER columns, and
 * nullable fields are left unbound so they store NULL and read back as null.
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
 * DAO for table TIME_DOCTOR_TASK.
*/
public class TimeDoctorTaskDao extends AbstractDao<TimeDoctorTask, Long> {

    public static final String TABLENAME = "TIME_DOCTOR_TASK";

    /**
     * Properties of entity TimeDoctorTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The index is the column's position in the shared order, the boolean marks the primary
         * key, and the last argument is the SQL column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ClosedAt = new Property(1, Date.class, "closedAt", false, "CLOSED_AT");
        public final static Property CreatedAt = new Property(2, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property DbId = new Property(3, int.class, "dbId", false, "DB_ID");
        public final static Property ModifiedAt = new Property(4, Date.class, "modifiedAt", false, "MODIFIED_AT");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property ProjectId = new Property(6, Integer.class, "projectId", false, "PROJECT_ID");
        public final static Property SynchronizedAt = new Property(7, Date.class, "synchronizedAt", false, "SYNCHRONIZED_AT");
        public final static Property Tags = new Property(8, String.class, "tags", false, "TAGS");
        public final static Property UserId = new Property(9, int.class, "userId", false, "USER_ID");
        public final static Property Weight = new Property(10, Float.class, "weight", false, "WEIGHT");
    };


    public TimeDoctorTaskDao(DaoConfig config) {
        super(config);
    }
    
    public TimeDoctorTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists, so it
        // can run repeatedly.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DB_ID, NAME, TAGS and USER_ID are NOT NULL; the other columns allow NULL, in line with
        // the boxed field types of id, projectId, weight and the dates.
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_TASK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CLOSED_AT' INTEGER," + // 1: closedAt
                "'CREATED_AT' INTEGER," + // 2: createdAt
                "'DB_ID' INTEGER NOT NULL ," + // 3: dbId
                "'MODIFIED_AT' INTEGER," + // 4: modifiedAt
                "'NAME' TEXT NOT NULL ," + // 5: name
                "'PROJECT_ID' INTEGER," + // 6: projectId
                "'SYNCHRONIZED_AT' INTEGER," + // 7: synchronizedAt
                "'TAGS' TEXT NOT NULL ," + // 8: tags
                "'USER_ID' INTEGER NOT NULL ," + // 9: userId
                "'WEIGHT' REAL);"); // 10: weight
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_TASK'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorTask entity) {
        // Clearing first resets every parameter to NULL, so a reused statement does not carry the
        // previous task's values into the columns skipped below for null fields.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based, one above the Properties index of the same column.
            stmt.bindLong(1, id);
        }
 
        Date closedAt = entity.getClosedAt();
        if (closedAt != null) {
            stmt.bindLong(2, closedAt.getTime());
        }
 
        Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindLong(3, createdAt.getTime());
        }
        stmt.bindLong(4, entity.getDbId());
 
        Date modifiedAt = entity.getModifiedAt();
        if (modifiedAt != null) {
            stmt.bindLong(5, modifiedAt.getTime());
        }
        // Android's bindString rejects a null value, so name and tags must be set before a task is
        // inserted or updated.
        stmt.bindString(6, entity.getName());
 
        Integer projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindLong(7, projectId);
        }
 
        Date synchronizedAt = entity.getSynchronizedAt();
        if (synchronizedAt != null) {
            stmt.bindLong(8, synchronizedAt.getTime());
        }
        stmt.bindString(9, entity.getTags());
        stmt.bindLong(10, entity.getUserId());
 
        Float weight = entity.getWeight();
        if (weight != null) {
            // Weight is stored as a REAL through bindDouble and read back with getFloat.
            stmt.bindDouble(11, weight);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same code works when
        // they follow other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TimeDoctorTask readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first, while DB_ID, NAME, TAGS and USER_ID are
        // read directly because the schema forbids NULL there.
        TimeDoctorTask entity = new TimeDoctorTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // closedAt
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // createdAt
            cursor.getInt(offset + 3), // dbId
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // modifiedAt
            cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // projectId
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // synchronizedAt
            cursor.getString(offset + 8), // tags
            cursor.getInt(offset + 9), // userId
            cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10) // weight
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TimeDoctorTask entity, int offset) {
        // Refills an existing object instead of creating a new one, with the same column order and
        // null handling as the method above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClosedAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setCreatedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDbId(cursor.getInt(offset + 3));
        entity.setModifiedAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setName(cursor.getString(offset + 5));
        entity.setProjectId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setSynchronizedAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setTags(cursor.getString(offset + 8));
        entity.setUserId(cursor.getInt(offset + 9));
        entity.setWeight(cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10));
     }
    
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorTask entity, long rowId) {
        // Copies SQLite's row id into the entity so later updates and deletes, which take the key
        // from getKey, find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TimeDoctorTask entity) {
        // A null entity has no key, and a task that has not been inserted yet returns its null id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
