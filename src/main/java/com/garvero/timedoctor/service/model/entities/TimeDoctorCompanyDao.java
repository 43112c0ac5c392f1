/*
 * Maps TimeDoctorCompany objects to rows of the TIME_DOCTOR_COMPANY table for greenDAO. Properties
 * fixes each field's column position, and createTable and dropTable emit the matching DDL.
 * bindValues writes an entity into an insert or update statement, and the two readEntity methods
 * build or refresh an entity from a cursor row. The local Long id is the primary key: readKey and
 * getKey return it, and updateKeyAfterInsert fills it in after an insert.
 */
package com.garvero.timedoctor.service.model.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TIME_DOCTOR_COMPANY".
*/
public class TimeDoctorCompanyDao extends AbstractDao<TimeDoctorCompany, Long> {

    public static final String TABLENAME = "TIME_DOCTOR_COMPANY";

    /**
     * Properties of entity TimeDoctorCompany.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position, used as the cursor offset and, plus one, as
         * the statement bind index; only Id is the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChildUserDbId = new Property(1, int.class, "childUserDbId", false, "CHILD_USER_DB_ID");
        public final static Property DbId = new Property(2, int.class, "dbId", false, "DB_ID");
        public final static Property Domain = new Property(3, String.class, "domain", false, "DOMAIN");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property ParentUserDbId = new Property(5, int.class, "parentUserDbId", false, "PARENT_USER_DB_ID");
        public final static Property LastFolder = new Property(6, String.class, "lastFolder", false, "LAST_FOLDER");
    };


    public TimeDoctorCompanyDao(DaoConfig config) {
        super(config);
    }
    
    public TimeDoctorCompanyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite fills it from the rowid when no value is bound;
        // DOMAIN and LAST_FOLDER are the only other columns that accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_COMPANY' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CHILD_USER_DB_ID' INTEGER NOT NULL ," + // 1: childUserDbId
                "'DB_ID' INTEGER NOT NULL ," + // 2: dbId
                "'DOMAIN' TEXT," + // 3: domain
                "'NAME' TEXT NOT NULL ," + // 4: name
                "'PARENT_USER_DB_ID' INTEGER NOT NULL ," + // 5: parentUserDbId
                "'LAST_FOLDER' TEXT);"); // 6: lastFolder
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_COMPANY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorCompany entity) {
        // The statement is reused, so without clearing, a null domain or lastFolder would keep the
        // previous entity's bound value instead of writing NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound so that SQLite assigns the key; updateKeyAfterInsert then
        // copies it back onto the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getChildUserDbId());
        stmt.bindLong(3, entity.getDbId());
 
        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(4, domain);
        }
        // name is bound without a null check, so the entity must carry a name, as the NOT NULL
        // column also requires.
        stmt.bindString(5, entity.getName());
        stmt.bindLong(6, entity.getParentUserDbId());
 
        String lastFolder = entity.getLastFolder();
        if (lastFolder != null) {
            stmt.bindString(7, lastFolder);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row: with offset 0 the key is column
        // 0, and with offset 7 it is column 7.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TimeDoctorCompany readEntity(Cursor cursor, int offset) {
        TimeDoctorCompany entity = new TimeDoctorCompany(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // childUserDbId
            cursor.getInt(offset + 2), // dbId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // domain
            cursor.getString(offset + 4), // name
            cursor.getInt(offset + 5), // parentUserDbId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // lastFolder
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TimeDoctorCompany entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same column layout as
        // the constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChildUserDbId(cursor.getInt(offset + 1));
        entity.setDbId(cursor.getInt(offset + 2));
        entity.setDomain(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.getString(offset + 4));
        entity.setParentUserDbId(cursor.getInt(offset + 5));
        entity.setLastFolder(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorCompany entity, long rowId) {
        // Stores SQLite's new rowid on the entity so that a later update or delete can find the
        // row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TimeDoctorCompany entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update and refresh calls work on these entities.
        return true;
    }
    
}
