/*
 * Maps a user-preferences entity to one SQLite table through the greenDAO AbstractDao base class.
 * Properties declares each column with an ordinal, and createTable and dropTable manage the
 * schema. bindValues copies entity fields into a statement for insert or update, and the two
 * readEntity methods build or refill an entity from a cursor row. Column n in Properties must stay
 * at position n in CREATE TABLE, at bind index n+1, and at cursor offset+n. Nullable wrapper
 * fields stay NULL when unset, booleans are stored as 0 or 1, and after an insert the generated
 * row id is written back into the entity.
 */
package com.garvero.timedoctor.service.model.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table TIME_DOCTOR_USER_PREFERENCES.
*/
public class TimeDoctorUserPreferencesDao extends AbstractDao<TimeDoctorUserPreferences, Long> {

    /**
     * Must match the quoted table name written out in createTable and dropTable; renaming one
     * without the others splits the schema.
     */
    public static final String TABLENAME = "TIME_DOCTOR_USER_PREFERENCES";

    /**
     * Properties of entity TimeDoctorUserPreferences.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes an ordinal, a Java type, a field name, a primary-key flag and a
         * column name. The ordinal is the column's position in CREATE TABLE and its cursor offset,
         * and the bind index is the ordinal plus one. Id is the only key and maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RatePromptCounter = new Property(1, Integer.class, "ratePromptCounter", false, "RATE_PROMPT_COUNTER");
        public final static Property DefaultCustomTaskDuration = new Property(2, Integer.class, "defaultCustomTaskDuration", false, "DEFAULT_CUSTOM_TASK_DURATION");
        public final static Property DefaultTaskDuration = new Property(3, Integer.class, "defaultTaskDuration", false, "DEFAULT_TASK_DURATION");
        /**
         * Boolean wrappers live in INTEGER columns, so each can hold three states: NULL when
         * unset, 0 for false, 1 for true.
         */
        public final static Property ForceProjects = new Property(4, Boolean.class, "forceProjects", false, "FORCE_PROJECTS");
        public final static Property IsLoggedIn = new Property(5, Boolean.class, "isLoggedIn", false, "IS_LOGGED_IN");
        public final static Property LastUsedProjectId = new Property(6, Integer.class, "lastUsedProjectId", false, "LAST_USED_PROJECT_ID");
        public final static Property LastUnsentFeedback = new Property(7, String.class, "lastUnsentFeedback", false, "LAST_UNSENT_FEEDBACK");
        public final static Property LastFolder = new Property(8, String.class, "lastFolder", false, "LAST_FOLDER");
        /**
         * Unlike the wrapper types above, this primitive boolean matches the NOT NULL column, so
         * it is always bound and always read without a null check.
         */
        public final static Property MobileTimeAlertAlreadyShown = new Property(9, boolean.class, "mobileTimeAlertAlreadyShown", false, "MOBILE_TIME_ALERT_ALREADY_SHOWN");
        public final static Property TaskSortingOrder = new Property(10, Integer.class, "taskSortingOrder", false, "TASK_SORTING_ORDER");
    };


    /**
     * Passes only the config to AbstractDao; the overload below also passes the owning DaoSession.
     */
    public TimeDoctorUserPreferencesDao(DaoConfig config) {
        super(config);
    }
    
    public TimeDoctorUserPreferencesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, a second call leaves an existing table alone. With false, SQLite
        // rejects the statement when the table already exists and execSQL throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column aliases the SQLite row id, so inserting with a NULL _id
        // makes SQLite choose a new id.
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_USER_PREFERENCES' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'RATE_PROMPT_COUNTER' INTEGER," + // 1: ratePromptCounter
                "'DEFAULT_CUSTOM_TASK_DURATION' INTEGER," + // 2: defaultCustomTaskDuration
                "'DEFAULT_TASK_DURATION' INTEGER," + // 3: defaultTaskDuration
                "'FORCE_PROJECTS' INTEGER," + // 4: forceProjects
                "'IS_LOGGED_IN' INTEGER," + // 5: isLoggedIn
                "'LAST_USED_PROJECT_ID' INTEGER," + // 6: lastUsedProjectId
                "'LAST_UNSENT_FEEDBACK' TEXT," + // 7: lastUnsentFeedback
                "'LAST_FOLDER' TEXT," + // 8: lastFolder
                "'MOBILE_TIME_ALERT_ALREADY_SHOWN' INTEGER NOT NULL ," + // 9: mobileTimeAlertAlreadyShown
                "'TASK_SORTING_ORDER' INTEGER);"); // 10: taskSortingOrder
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_USER_PREFERENCES'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorUserPreferences entity) {
        // greenDAO can reuse one statement for many entities. Clearing resets every parameter to
        // NULL, so a field skipped below is stored as NULL rather than the previous entity's
        // value.
        stmt.clearBindings();
 
        // An unset id is left unbound, so the primary key gets a generated row id;
        // updateKeyAfterInsert then copies it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer ratePromptCounter = entity.getRatePromptCounter();
        if (ratePromptCounter != null) {
            stmt.bindLong(2, ratePromptCounter);
        }
 
        Integer defaultCustomTaskDuration = entity.getDefaultCustomTaskDuration();
        if (defaultCustomTaskDuration != null) {
            stmt.bindLong(3, defaultCustomTaskDuration);
        }
 
        Integer defaultTaskDuration = entity.getDefaultTaskDuration();
        if (defaultTaskDuration != null) {
            stmt.bindLong(4, defaultTaskDuration);
        }
 
        Boolean forceProjects = entity.getForceProjects();
        if (forceProjects != null) {
            // true becomes 1 and false becomes 0, while null is skipped and stays NULL, so "not
            // set" remains distinct from false.
            stmt.bindLong(5, forceProjects ? 1l: 0l);
        }
 
        Boolean isLoggedIn = entity.getIsLoggedIn();
        if (isLoggedIn != null) {
            stmt.bindLong(6, isLoggedIn ? 1l: 0l);
        }
 
        Integer lastUsedProjectId = entity.getLastUsedProjectId();
        if (lastUsedProjectId != null) {
            stmt.bindLong(7, lastUsedProjectId);
        }
 
        String lastUnsentFeedback = entity.getLastUnsentFeedback();
        if (lastUnsentFeedback != null) {
            stmt.bindString(8, lastUnsentFeedback);
        }
 
        String lastFolder = entity.getLastFolder();
        if (lastFolder != null) {
            stmt.bindString(9, lastFolder);
        }
        // Bound without a null check because the getter returns a primitive, which satisfies the
        // NOT NULL column.
        stmt.bindLong(10, entity.getMobileTimeAlertAlreadyShown() ? 1l: 0l);
 
        Integer taskSortingOrder = entity.getTaskSortingOrder();
        if (taskSortingOrder != null) {
            stmt.bindLong(11, taskSortingOrder);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this table's first column, so the key is read from that
        // position and null stays null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeDoctorUserPreferences readEntity(Cursor cursor, int offset) {
        // Arguments follow columns 0 to 10 starting at offset. Booleans are read as getShort != 0,
        // so any nonzero stored value becomes true.
        TimeDoctorUserPreferences entity = new TimeDoctorUserPreferences( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // ratePromptCounter
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // defaultCustomTaskDuration
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // defaultTaskDuration
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // forceProjects
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isLoggedIn
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // lastUsedProjectId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // lastUnsentFeedback
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // lastFolder
            cursor.getShort(offset + 9) != 0, // mobileTimeAlertAlreadyShown
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // taskSortingOrder
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeDoctorUserPreferences entity, int offset) {
        // Refills an existing instance in the same column order as the constructor call above. It
        // overwrites every field, including id, and sets null wherever the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRatePromptCounter(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDefaultCustomTaskDuration(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDefaultTaskDuration(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setForceProjects(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setIsLoggedIn(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setLastUsedProjectId(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setLastUnsentFeedback(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLastFolder(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMobileTimeAlertAlreadyShown(cursor.getShort(offset + 9) != 0);
        entity.setTaskSortingOrder(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorUserPreferences entity, long rowId) {
        // Example: an entity inserted with a null id that SQLite stores as row 12 gets id 12, and
        // 12 is returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeDoctorUserPreferences entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that these entities can be changed in place; the
        // setters used by the refill overload of readEntity allow that.
        return true;
    }
    
}
