/*
 * Maps TimeDoctorUser objects to and from the TIME_DOCTOR_USER SQLite table through greenDAO's
 * AbstractDao. bindValues writes an entity into a prepared statement by column position, and the
 * readEntity overloads read those columns back from a cursor at a given offset. readKey, getKey
 * and updateKeyAfterInsert handle the Long _id key. For deep loads, getSelectDeep builds one
 * SELECT that LEFT JOINs the user's preferences and company rows. loadCurrentDeep then splits each
 * row by column counts into the user and its two related objects. Column order must match across
 * Properties, createTable, bindValues and readEntity.
 */
package com.garvero.timedoctor.service.model.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 * DAO for table "TIME_DOCTOR_USER".
*/
public class TimeDoctorUserDao extends AbstractDao<TimeDoctorUser, Long> {

    public static final String TABLENAME = "TIME_DOCTOR_USER";

    /**
     * Properties of entity TimeDoctorUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column's position in a row, which readEntity adds to
         * its cursor offset. The matching bindValues index is one higher, because SQLiteStatement
         * parameters start at 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AuthKey = new Property(1, String.class, "authKey", false, "AUTH_KEY");
        public final static Property AvatarData = new Property(2, byte[].class, "avatarData", false, "AVATAR_DATA");
        public final static Property AvatarUrl = new Property(3, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property DbId = new Property(4, int.class, "dbId", false, "DB_ID");
        public final static Property Domain = new Property(5, String.class, "domain", false, "DOMAIN");
        public final static Property Email = new Property(6, String.class, "email", false, "EMAIL");
        public final static Property Integrations = new Property(7, String.class, "integrations", false, "INTEGRATIONS");
        /**
         * Stored in an INTEGER column as the Date's getTime() value, and rebuilt with new
         * Date(long) when read.
         */
        public final static Property LastLoggedIn = new Property(8, Date.class, "lastLoggedIn", false, "LAST_LOGGED_IN");
        public final static Property Name = new Property(9, String.class, "name", false, "NAME");
        public final static Property Role = new Property(10, String.class, "role", false, "ROLE");
        public final static Property TimeZoneOffset = new Property(11, long.class, "timeZoneOffset", false, "TIME_ZONE_OFFSET");
        /**
         * Boolean properties are stored as INTEGER 1 or 0; readers treat any nonzero value as
         * true.
         */
        public final static Property IsMobileTimeAllowed = new Property(12, boolean.class, "isMobileTimeAllowed", false, "IS_MOBILE_TIME_ALLOWED");
        public final static Property IsPermanentTasksOnly = new Property(13, boolean.class, "isPermanentTasksOnly", false, "IS_PERMANENT_TASKS_ONLY");
        /**
         * PREFS_ID and COMPANY_ID may be NULL; getSelectDeep joins them to the _id of the
         * preferences and company tables.
         */
        public final static Property PrefsId = new Property(14, Long.class, "prefsId", false, "PREFS_ID");
        public final static Property CompanyId = new Property(15, Long.class, "companyId", false, "COMPANY_ID");
        public final static Property IsLocationTrackingEnabled = new Property(16, boolean.class, "isLocationTrackingEnabled", false, "IS_LOCATION_TRACKING_ENABLED");
        public final static Property WebSiteUrl = new Property(17, String.class, "webSiteUrl", false, "WEB_SITE_URL");
        public final static Property CompanyPlan = new Property(18, String.class, "companyPlan", false, "COMPANY_PLAN");
        public final static Property RegistrationDate = new Property(19, String.class, "registrationDate", false, "REGISTRATION_DATE");
    };

    /**
     * Stays null when the single-argument constructor is used, yet attachEntity, getSelectDeep and
     * loadCurrentDeep all use it, so deep loads need the session constructor.
     */
    private DaoSession daoSession;

    /**
     * Holds the deep SELECT prefix, built on the first getSelectDeep call and then reused.
     */
    private String selectDeep;

    public TimeDoctorUserDao(DaoConfig config) {
        super(config);
    }
    
    public TimeDoctorUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the call leaves an existing table untouched instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The NOT NULL columns here are the ones bindValues binds without a null check; readEntity
        // reads them without an isNull test.
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_USER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'AUTH_KEY' TEXT NOT NULL ," + // 1: authKey
                "'AVATAR_DATA' BLOB," + // 2: avatarData
                "'AVATAR_URL' TEXT," + // 3: avatarUrl
                "'DB_ID' INTEGER NOT NULL ," + // 4: dbId
                "'DOMAIN' TEXT," + // 5: domain
                "'EMAIL' TEXT NOT NULL ," + // 6: email
                "'INTEGRATIONS' TEXT," + // 7: integrations
                "'LAST_LOGGED_IN' INTEGER," + // 8: lastLoggedIn
                "'NAME' TEXT NOT NULL ," + // 9: name
                "'ROLE' TEXT NOT NULL ," + // 10: role
                "'TIME_ZONE_OFFSET' INTEGER NOT NULL ," + // 11: timeZoneOffset
                "'IS_MOBILE_TIME_ALLOWED' INTEGER NOT NULL ," + // 12: isMobileTimeAllowed
                "'IS_PERMANENT_TASKS_ONLY' INTEGER NOT NULL ," + // 13: isPermanentTasksOnly
                "'PREFS_ID' INTEGER," + // 14: prefsId
                "'COMPANY_ID' INTEGER," + // 15: companyId
                "'IS_LOCATION_TRACKING_ENABLED' INTEGER NOT NULL ," + // 16: isLocationTrackingEnabled
                "'WEB_SITE_URL' TEXT," + // 17: webSiteUrl
                "'COMPANY_PLAN' TEXT," + // 18: companyPlan
                "'REGISTRATION_DATE' TEXT);"); // 19: registrationDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorUser entity) {
        // The statement is reused across entities, and null fields are skipped below rather than
        // bound. Clearing first makes those skipped parameters NULL instead of keeping the
        // previous entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null, _id stays NULL, so SQLite assigns the next rowid for this INTEGER
            // PRIMARY KEY; updateKeyAfterInsert then stores it on the entity.
            stmt.bindLong(1, id);
        }
        // authKey, email, name and role are bound unchecked; Android's bindString throws
        // IllegalArgumentException for a null value.
        stmt.bindString(2, entity.getAuthKey());
 
        byte[] avatarData = entity.getAvatarData();
        if (avatarData != null) {
            stmt.bindBlob(3, avatarData);
        }
 
        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(4, avatarUrl);
        }
        stmt.bindLong(5, entity.getDbId());
 
        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(6, domain);
        }
        stmt.bindString(7, entity.getEmail());
 
        String integrations = entity.getIntegrations();
        if (integrations != null) {
            stmt.bindString(8, integrations);
        }
 
        Date lastLoggedIn = entity.getLastLoggedIn();
        if (lastLoggedIn != null) {
            stmt.bindLong(9, lastLoggedIn.getTime());
        }
        stmt.bindString(10, entity.getName());
        stmt.bindString(11, entity.getRole());
        stmt.bindLong(12, entity.getTimeZoneOffset());
        // true becomes 1L and false becomes 0L, the form readEntity reverses with getShort(...) !=
        // 0.
        stmt.bindLong(13, entity.getIsMobileTimeAllowed() ? 1L: 0L);
        stmt.bindLong(14, entity.getIsPermanentTasksOnly() ? 1L: 0L);
 
        Long prefsId = entity.getPrefsId();
        if (prefsId != null) {
            stmt.bindLong(15, prefsId);
        }
 
        Long companyId = entity.getCompanyId();
        if (companyId != null) {
            stmt.bindLong(16, companyId);
        }
        stmt.bindLong(17, entity.getIsLocationTrackingEnabled() ? 1L: 0L);
 
        String webSiteUrl = entity.getWebSiteUrl();
        if (webSiteUrl != null) {
            stmt.bindString(18, webSiteUrl);
        }
 
        String companyPlan = entity.getCompanyPlan();
        if (companyPlan != null) {
            stmt.bindString(19, companyPlan);
        }
 
        String registrationDate = entity.getRegistrationDate();
        if (registrationDate != null) {
            stmt.bindString(20, registrationDate);
        }
    }

    @Override
    protected void attachEntity(TimeDoctorUser entity) {
        super.attachEntity(entity);
        // After the base class attaches the entity, hands it this DAO's session; this is null when
        // the session-less constructor built the DAO.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the row's first column, so a NULL _id yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeDoctorUser readEntity(Cursor cursor, int offset) {
        // Reads twenty columns starting at offset, each at offset plus its Property position. With
        // offset 0, email comes from column 6 and registrationDate from column 19. Only nullable
        // columns are tested with isNull, so NOT NULL ones map directly.
        TimeDoctorUser entity = new TimeDoctorUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // authKey
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // avatarData
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // avatarUrl
            cursor.getInt(offset + 4), // dbId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // domain
            cursor.getString(offset + 6), // email
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // integrations
            cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)), // lastLoggedIn
            cursor.getString(offset + 9), // name
            cursor.getString(offset + 10), // role
            cursor.getLong(offset + 11), // timeZoneOffset
            cursor.getShort(offset + 12) != 0, // isMobileTimeAllowed
            cursor.getShort(offset + 13) != 0, // isPermanentTasksOnly
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // prefsId
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // companyId
            cursor.getShort(offset + 16) != 0, // isLocationTrackingEnabled
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // webSiteUrl
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // companyPlan
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // registrationDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeDoctorUser entity, int offset) {
        // Same column mapping as the constructor form, but overwrites the fields of an existing
        // instance instead of creating one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAuthKey(cursor.getString(offset + 1));
        entity.setAvatarData(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setAvatarUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDbId(cursor.getInt(offset + 4));
        entity.setDomain(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEmail(cursor.getString(offset + 6));
        entity.setIntegrations(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLastLoggedIn(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setName(cursor.getString(offset + 9));
        entity.setRole(cursor.getString(offset + 10));
        entity.setTimeZoneOffset(cursor.getLong(offset + 11));
        entity.setIsMobileTimeAllowed(cursor.getShort(offset + 12) != 0);
        entity.setIsPermanentTasksOnly(cursor.getShort(offset + 13) != 0);
        entity.setPrefsId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setCompanyId(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setIsLocationTrackingEnabled(cursor.getShort(offset + 16) != 0);
        entity.setWebSiteUrl(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setCompanyPlan(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setRegistrationDate(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorUser entity, long rowId) {
        // For an INTEGER PRIMARY KEY table the rowid returned by the insert is the _id value, so
        // it becomes the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeDoctorUser entity) {
        // Null-tolerant: a null entity and an unsaved entity both give a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run UPDATE statements for this entity type.
        return true;
    }
    
    /**
     * Resulting column layout: the user's 20 columns aliased T, then preferences columns as T0,
     * then company columns as T1. loadCurrentDeep relies on this order when it advances its
     * offset. The trailing space lets callers append a clause directly.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getTimeDoctorUserPreferencesDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getTimeDoctorCompanyDao().getAllColumns());
            builder.append(" FROM TIME_DOCTOR_USER T");
            builder.append(" LEFT JOIN TIME_DOCTOR_USER_PREFERENCES T0 ON T.'PREFS_ID'=T0.'_id'");
            builder.append(" LEFT JOIN TIME_DOCTOR_COMPANY T1 ON T.'COMPANY_ID'=T1.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected TimeDoctorUser loadCurrentDeep(Cursor cursor, boolean lock) {
        TimeDoctorUser entity = loadCurrent(cursor, 0, lock);
        // Equals 20, the user column count, so preferences columns start at cursor index 20.
        // Company columns start at 20 plus the preferences column count.
        int offset = getAllColumns().length;

        TimeDoctorUserPreferences timeDoctorUserPreferences = loadCurrentOther(daoSession.getTimeDoctorUserPreferencesDao(), cursor, offset);
        entity.setTimeDoctorUserPreferences(timeDoctorUserPreferences);
        offset += daoSession.getTimeDoctorUserPreferencesDao().getAllColumns().length;

        TimeDoctorCompany timeDoctorCompany = loadCurrentOther(daoSession.getTimeDoctorCompanyDao(), cursor, offset);
        entity.setTimeDoctorCompany(timeDoctorCompany);

        return entity;    
    }
    
    public TimeDoctorUser loadDeep(Long key) {
        // Rejects entities whose key is not exactly one column before any SQL is built.
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test on T's primary key with a placeholder, bound by the single-element
        // keyArray below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // Zero rows returns null; more than one row throws, reporting the actual count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because, unlike loadAllDeepFromCursor, no identity-scope lock is
            // held here.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closes the cursor on every exit, including the early null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new TimeDoctorUser objects. */
    public List<TimeDoctorUser> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // The list is presized to the row count; an empty cursor skips the block below and returns
        // it empty.
        List<TimeDoctorUser> list = new ArrayList<TimeDoctorUser>(count);
        
        if (cursor.moveToFirst()) {
            // Locks the identity scope once for the whole batch and reserves room for count
            // entries. loadCurrentDeep is therefore called with lock false, and the finally block
            // releases the lock even if a row fails.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<TimeDoctorUser> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // Closes the cursor after loading, whether or not loading throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<TimeDoctorUser> queryDeep(String where, String... selectionArg) {
        // The where text is appended straight after the SELECT prefix's trailing space, so it must
        // begin with WHERE and use the T, T0 and T1 aliases. For example, "WHERE T.EMAIL=?" with
        // one argument becomes the bound email.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
