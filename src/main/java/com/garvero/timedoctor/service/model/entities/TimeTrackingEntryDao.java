/*
 * Maps TimeTrackingEntry to one SQLite table through greenDAO, storing each Date as an INTEGER of
 * epoch milliseconds. Columns whose property is a primitive are declared NOT NULL and bound
 * unconditionally; endServerTime, expectedFinishTime and startSessionTime are nullable and left
 * NULL when unset. Properties ordinals, CREATE TABLE order, bind indices (ordinal plus one) and
 * cursor offsets must stay aligned. readEntity builds entries through the long TimeTrackingEntry
 * constructor, whose parameter order follows these columns, and updateKeyAfterInsert writes the
 * generated row id back into the entry.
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
 * DAO for table TIME_TRACKING_ENTRY.
*/
public class TimeTrackingEntryDao extends AbstractDao<TimeTrackingEntry, Long> {

    /**
     * Must match the quoted name used in createTable and dropTable.
     */
    public static final String TABLENAME = "TIME_TRACKING_ENTRY";

    /**
     * Properties of entity TimeTrackingEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the column position and cursor offset, and the bind index is the ordinal
         * plus one. Id is the only key and maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A primitive type here pairs with a NOT NULL column and an unconditional bind; the same
         * holds for every int.class and boolean.class property below.
         */
        public final static Property DbId = new Property(1, int.class, "dbId", false, "DB_ID");
        /**
         * Date properties are stored as the millisecond value of Date.getTime().
         */
        public final static Property EndServerTime = new Property(2, Date.class, "endServerTime", false, "END_SERVER_TIME");
        public final static Property EndTime = new Property(3, Date.class, "endTime", false, "END_TIME");
        public final static Property ExpectedFinishTime = new Property(4, Date.class, "expectedFinishTime", false, "EXPECTED_FINISH_TIME");
        public final static Property IsFinished = new Property(5, boolean.class, "isFinished", false, "IS_FINISHED");
        public final static Property StartSessionTime = new Property(6, Date.class, "startSessionTime", false, "START_SESSION_TIME");
        public final static Property StartTime = new Property(7, Date.class, "startTime", false, "START_TIME");
        public final static Property TaskId = new Property(8, int.class, "taskId", false, "TASK_ID");
        public final static Property UserId = new Property(9, int.class, "userId", false, "USER_ID");
        public final static Property WorkMode = new Property(10, int.class, "workMode", false, "WORK_MODE");
        public final static Property WorkSubMode = new Property(11, int.class, "workSubMode", false, "WORK_SUB_MODE");
    };


    /**
     * Passes only the config to AbstractDao; the overload below also passes the owning DaoSession.
     */
    public TimeTrackingEntryDao(DaoConfig config) {
        super(config);
    }
    
    public TimeTrackingEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, execSQL throws when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY aliases the row id, so a NULL id on insert gets a generated
        // value.
        db.execSQL("CREATE TABLE " + constraint + "'TIME_TRACKING_ENTRY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DB_ID' INTEGER NOT NULL ," + // 1: dbId
                "'END_SERVER_TIME' INTEGER," + // 2: endServerTime
                "'END_TIME' INTEGER NOT NULL ," + // 3: endTime
                "'EXPECTED_FINISH_TIME' INTEGER," + // 4: expectedFinishTime
                "'IS_FINISHED' INTEGER NOT NULL ," + // 5: isFinished
                "'START_SESSION_TIME' INTEGER," + // 6: startSessionTime
                "'START_TIME' INTEGER NOT NULL ," + // 7: startTime
                "'TASK_ID' INTEGER NOT NULL ," + // 8: taskId
                "'USER_ID' INTEGER NOT NULL ," + // 9: userId
                "'WORK_MODE' INTEGER NOT NULL ," + // 10: workMode
                "'WORK_SUB_MODE' INTEGER NOT NULL );"); // 11: workSubMode
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_TRACKING_ENTRY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TimeTrackingEntry entity) {
        // The statement may be reused, so clearing resets every parameter to NULL and keeps a
        // skipped nullable date from inheriting the previous entry's value.
        stmt.clearBindings();
 
        // An unset id is left unbound, so SQLite assigns the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getDbId());
 
        Date endServerTime = entity.getEndServerTime();
        if (endServerTime != null) {
            stmt.bindLong(3, endServerTime.getTime());
        }
        // getEndTime() must be non-null before insert or update because getTime() is called on it
        // directly. startTime below has the same precondition.
        stmt.bindLong(4, entity.getEndTime().getTime());
 
        Date expectedFinishTime = entity.getExpectedFinishTime();
        if (expectedFinishTime != null) {
            stmt.bindLong(5, expectedFinishTime.getTime());
        }
        // Stored as 1 or 0 to fit the INTEGER NOT NULL column.
        stmt.bindLong(6, entity.getIsFinished() ? 1l: 0l);
 
        Date startSessionTime = entity.getStartSessionTime();
        if (startSessionTime != null) {
            stmt.bindLong(7, startSessionTime.getTime());
        }
        stmt.bindLong(8, entity.getStartTime().getTime());
        stmt.bindLong(9, entity.getTaskId());
        stmt.bindLong(10, entity.getUserId());
        stmt.bindLong(11, entity.getWorkMode());
        stmt.bindLong(12, entity.getWorkSubMode());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at offset, the cursor index of this table's first column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeTrackingEntry readEntity(Cursor cursor, int offset) {
        // Arguments go in the long constructor's parameter order, which follows columns 0 to 11
        // here.
        TimeTrackingEntry entity = new TimeTrackingEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // dbId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // endServerTime
            new java.util.Date(cursor.getLong(offset + 3)), // endTime
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // expectedFinishTime
            cursor.getShort(offset + 5) != 0, // isFinished
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // startSessionTime
            new java.util.Date(cursor.getLong(offset + 7)), // startTime
            cursor.getInt(offset + 8), // taskId
            cursor.getInt(offset + 9), // userId
            cursor.getInt(offset + 10), // workMode
            cursor.getInt(offset + 11) // workSubMode
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeTrackingEntry entity, int offset) {
        // Refills an existing instance in the same column order, overwriting every field,
        // including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDbId(cursor.getInt(offset + 1));
        entity.setEndServerTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setEndTime(new java.util.Date(cursor.getLong(offset + 3)));
        entity.setExpectedFinishTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setIsFinished(cursor.getShort(offset + 5) != 0);
        entity.setStartSessionTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setStartTime(new java.util.Date(cursor.getLong(offset + 7)));
        entity.setTaskId(cursor.getInt(offset + 8));
        entity.setUserId(cursor.getInt(offset + 9));
        entity.setWorkMode(cursor.getInt(offset + 10));
        entity.setWorkSubMode(cursor.getInt(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TimeTrackingEntry entity, long rowId) {
        // Example: an entry inserted with a null id that SQLite stores as row 5 now has id 5, and
        // 5 is returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeTrackingEntry entity) {
        // A null entry yields a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that these entries can be changed in place; the setters
        // used by the refill overload of readEntity allow that.
        return true;
    }
    
}
