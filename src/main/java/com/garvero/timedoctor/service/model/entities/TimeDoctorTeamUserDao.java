/*
 * Maps TimeDoctorTeamUser objects to and from the TIME_DOCTOR_TEAM_USER SQLite table through
 * greenDAO's AbstractDao. The ordinals in Properties fix the column order, which bindValues
 * (1-based statement slots) and readEntity (0-based cursor offsets) must both follow. The
 * deep-load path joins the status table in one query: getSelectDeep builds and caches the SELECT,
 * loadCurrentDeep reads the user columns and then the status columns after them, and loadDeep,
 * queryDeep and loadAllDeepFromCursor drive cursors through it. Deep loading and entity attachment
 * rely on the session passed to the two-argument constructor.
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
import java.util.List;

/**
 * DAO for table TIME_DOCTOR_TEAM_USER.
*/
public class TimeDoctorTeamUserDao extends AbstractDao<TimeDoctorTeamUser, Long> {

    public static final String TABLENAME = "TIME_DOCTOR_TEAM_USER";

    /**
     * Properties of entity TimeDoctorTeamUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal matches the column position in createTable and the cursor offset in
         * readEntity. The last argument is the SQL column name, and only Id is marked as the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AvatarData = new Property(1, byte[].class, "avatarData", false, "AVATAR_DATA");
        public final static Property AvatarDownloadedOn = new Property(2, java.util.Date.class, "avatarDownloadedOn", false, "AVATAR_DOWNLOADED_ON");
        public final static Property AvatarUrl = new Property(3, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property DbId = new Property(4, int.class, "dbId", false, "DB_ID");
        public final static Property IsLocalOnlyEntity = new Property(5, boolean.class, "isLocalOnlyEntity", false, "IS_LOCAL_ONLY_ENTITY");
        public final static Property Name = new Property(6, String.class, "name", false, "NAME");
        public final static Property ParentUserDbId = new Property(7, int.class, "parentUserDbId", false, "PARENT_USER_DB_ID");
        public final static Property StatusId = new Property(8, Long.class, "statusId", false, "STATUS_ID");
    };

    /**
     * Stays null with the one-argument constructor. Attached entities then receive a null session
     * and remain detached.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built on first use and then reused.
     */
    private String selectDeep;

    public TimeDoctorTeamUserDao(DaoConfig config) {
        super(config);
    }
    
    public TimeDoctorTeamUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DB_ID, IS_LOCAL_ONLY_ENTITY, NAME and PARENT_USER_DB_ID are NOT NULL. Dates are stored
        // as INTEGER epoch milliseconds and the boolean as INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "'TIME_DOCTOR_TEAM_USER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'AVATAR_DATA' BLOB," + // 1: avatarData
                "'AVATAR_DOWNLOADED_ON' INTEGER," + // 2: avatarDownloadedOn
                "'AVATAR_URL' TEXT," + // 3: avatarUrl
                "'DB_ID' INTEGER NOT NULL ," + // 4: dbId
                "'IS_LOCAL_ONLY_ENTITY' INTEGER NOT NULL ," + // 5: isLocalOnlyEntity
                "'NAME' TEXT NOT NULL ," + // 6: name
                "'PARENT_USER_DB_ID' INTEGER NOT NULL ," + // 7: parentUserDbId
                "'STATUS_ID' INTEGER);"); // 8: statusId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TIME_DOCTOR_TEAM_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TimeDoctorTeamUser entity) {
        // The statement is reused across entities, so clearing first makes each nullable field
        // skipped below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left as NULL, so SQLite assigns the INTEGER PRIMARY KEY on insert.
            stmt.bindLong(1, id);
        }
 
        byte[] avatarData = entity.getAvatarData();
        if (avatarData != null) {
            stmt.bindBlob(2, avatarData);
        }
 
        java.util.Date avatarDownloadedOn = entity.getAvatarDownloadedOn();
        if (avatarDownloadedOn != null) {
            // Stored as epoch milliseconds; readEntity rebuilds the Date from the same long.
            stmt.bindLong(3, avatarDownloadedOn.getTime());
        }
 
        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(4, avatarUrl);
        }
        stmt.bindLong(5, entity.getDbId());
        // Stored as 1 or 0, and read back in readEntity as getShort(...) != 0.
        stmt.bindLong(6, entity.getIsLocalOnlyEntity() ? 1l: 0l);
        // Bound without a null check because the NAME column is NOT NULL.
        stmt.bindString(7, entity.getName());
        stmt.bindLong(8, entity.getParentUserDbId());
 
        Long statusId = entity.getStatusId();
        if (statusId != null) {
            stmt.bindLong(9, statusId);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(TimeDoctorTeamUser entity) {
        super.attachEntity(entity);
        // Hands the session to the entity so that its lazy status lookup and its delete, update
        // and refresh work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start mid-row, as in the joined deep query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeDoctorTeamUser readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull, while NOT NULL columns are read directly as
        // primitives.
        TimeDoctorTeamUser entity = new TimeDoctorTeamUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // avatarData
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // avatarDownloadedOn
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // avatarUrl
            cursor.getInt(offset + 4), // dbId
            cursor.getShort(offset + 5) != 0, // isLocalOnlyEntity
            cursor.getString(offset + 6), // name
            cursor.getInt(offset + 7), // parentUserDbId
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // statusId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeDoctorTeamUser entity, int offset) {
        // In-place variant of the read above, overwriting every field of an existing instance from
        // the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAvatarData(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setAvatarDownloadedOn(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setAvatarUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDbId(cursor.getInt(offset + 4));
        entity.setIsLocalOnlyEntity(cursor.getShort(offset + 5) != 0);
        entity.setName(cursor.getString(offset + 6));
        entity.setParentUserDbId(cursor.getInt(offset + 7));
        entity.setStatusId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TimeDoctorTeamUser entity, long rowId) {
        // Copies the SQLite rowid into the entity so it can be updated or deleted later.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TimeDoctorTeamUser entity) {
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
    
    /** Selects everything (including joins; deep) */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // User columns come first under alias T, and status columns follow under T0, which is
            // the layout loadCurrentDeep expects.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getTimeDoctorTeamUserStatusDao().getAllColumns());
            builder.append(" FROM TIME_DOCTOR_TEAM_USER T");
            // A LEFT JOIN keeps users with a null or dangling STATUS_ID; their T0 columns then
            // come back as NULL.
            builder.append(" LEFT JOIN TIME_DOCTOR_TEAM_USER_STATUS T0 ON T.'STATUS_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected TimeDoctorTeamUser loadCurrentDeep(Cursor cursor, boolean lock) {
        TimeDoctorTeamUser entity = loadCurrent(cursor, 0, lock);
        // Status columns start right after the user's columns; with 9 user columns, the status
        // reading begins at cursor index 9.
        int offset = getAllColumns().length;

        TimeDoctorTeamUserStatus timeDoctorTeamUserStatus = loadCurrentOther(daoSession.getTimeDoctorTeamUserStatusDao(), cursor, offset);
        // Setting the status also rewrites statusId from the joined status's id and marks it
        // resolved, so a later getTimeDoctorTeamUserStatus does not query again.
        entity.setTimeDoctorTeamUserStatus(timeDoctorTeamUserStatus);

        return entity;    
    }

    public TimeDoctorTeamUser loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test on the primary key under alias T, filled by the single bound
        // key string below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the early null return and the
            // exception.
            cursor.close();
        }
    }
    
    
    /** Reads all available rows from the given cursor and returns a list of new TimeDoctorTeamUser objects. */
    public List<TimeDoctorTeamUser> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<TimeDoctorTeamUser> list = new ArrayList<TimeDoctorTeamUser>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop, with room reserved for every
            // row, which is why loadCurrentDeep is called with lock set to false.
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
    
    protected List<TimeDoctorTeamUser> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    
    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<TimeDoctorTeamUser> queryDeep(String where, String... selectionArg) {
        // The clause is appended straight after the SELECT's trailing space, so it must be
        // complete SQL and should use the T and T0 aliases. For example, queryDeep("WHERE
        // T.PARENT_USER_DB_ID=?", "42") returns that parent's members with their statuses.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
