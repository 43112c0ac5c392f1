/*
 * Builds, drops and opens the SQLite schema for ten entity tables and hands out sessions that work
 * on it. createAllTables and dropAllTables call each DAO's static table method in the same fixed
 * order. OpenHelper runs table creation when Android first makes the database, and DevOpenHelper
 * answers any version bump by dropping every table and recreating it, which loses all stored rows.
 * The constructor registers the same ten DAO classes so that each newSession call can build a
 * DaoSession from the config map held by the base class.
 */
package com.garvero.timedoctor.service.model.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 31): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper and to the base class; raising it makes Android call onUpgrade
     * where the stored database has a lower version, e.g. a stored 30 against 31.
     */
    public static final int SCHEMA_VERSION = 31;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TimeDoctorFolderDao.createTable(db, ifNotExists);
        TimeDoctorProjectDao.createTable(db, ifNotExists);
        TimeDoctorTaskDao.createTable(db, ifNotExists);
        TimeDoctorUserDao.createTable(db, ifNotExists);
        TimeDoctorUserPreferencesDao.createTable(db, ifNotExists);
        TimeDoctorCompanyDao.createTable(db, ifNotExists);
        TimeTrackingEntryDao.createTable(db, ifNotExists);
        TimeDoctorLocationDao.createTable(db, ifNotExists);
        TimeDoctorTeamUserStatusDao.createTable(db, ifNotExists);
        TimeDoctorTeamUserDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TimeDoctorFolderDao.dropTable(db, ifExists);
        TimeDoctorProjectDao.dropTable(db, ifExists);
        TimeDoctorTaskDao.dropTable(db, ifExists);
        TimeDoctorUserDao.dropTable(db, ifExists);
        TimeDoctorUserPreferencesDao.dropTable(db, ifExists);
        TimeDoctorCompanyDao.dropTable(db, ifExists);
        TimeTrackingEntryDao.dropTable(db, ifExists);
        TimeDoctorLocationDao.dropTable(db, ifExists);
        TimeDoctorTeamUserStatusDao.dropTable(db, ifExists);
        TimeDoctorTeamUserDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because it supplies no onUpgrade; subclasses decide how to move from an older
     * version.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate runs only for a fresh database, where no table
            // should exist yet.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so that a table absent from the older schema does not make the DROP
            // fail before the remaining tables are removed.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the config that newSession later hands to DaoSession; a DAO
        // left out here would make DaoSession's lookup for it fail.
        registerDaoClass(TimeDoctorFolderDao.class);
        registerDaoClass(TimeDoctorProjectDao.class);
        registerDaoClass(TimeDoctorTaskDao.class);
        registerDaoClass(TimeDoctorUserDao.class);
        registerDaoClass(TimeDoctorUserPreferencesDao.class);
        registerDaoClass(TimeDoctorCompanyDao.class);
        registerDaoClass(TimeTrackingEntryDao.class);
        registerDaoClass(TimeDoctorLocationDao.class);
        registerDaoClass(TimeDoctorTeamUserStatusDao.class);
        registerDaoClass(TimeDoctorTeamUserDao.class);
    }
    
    public DaoSession newSession() {
        // Defaults to a Session identity scope, so loading the same key twice in one session
        // yields the same cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
