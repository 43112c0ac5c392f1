/*
 * Holds one instance of each of the ten generated DAOs, all working on one database with one
 * identity-scope type. The constructor copies each DAO's config from the master's map, gives the
 * copy an identity scope of the requested type, builds the DAO on that copy, and registers it
 * under its entity class so that the base session's generic entity methods can find it. Because
 * configs are copied, the entity caches belong to this session alone. clear empties those caches
 * without touching stored rows, and the getters return the DAOs built here.
 */
package com.garvero.timedoctor.service.model.entities;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of the master's configs, and each one owns the identity scope
     * its DAO caches entities in.
     */
    private final DaoConfig timeDoctorFolderDaoConfig;
    private final DaoConfig timeDoctorProjectDaoConfig;
    private final DaoConfig timeDoctorTaskDaoConfig;
    private final DaoConfig timeDoctorUserDaoConfig;
    private final DaoConfig timeDoctorUserPreferencesDaoConfig;
    private final DaoConfig timeDoctorCompanyDaoConfig;
    private final DaoConfig timeTrackingEntryDaoConfig;
    private final DaoConfig timeDoctorLocationDaoConfig;
    private final DaoConfig timeDoctorTeamUserStatusDaoConfig;
    private final DaoConfig timeDoctorTeamUserDaoConfig;

    /**
     * Built once in the constructor and returned by the getters, so every caller of one session
     * shares these DAOs and their caches.
     */
    private final TimeDoctorFolderDao timeDoctorFolderDao;
    private final TimeDoctorProjectDao timeDoctorProjectDao;
    private final TimeDoctorTaskDao timeDoctorTaskDao;
    private final TimeDoctorUserDao timeDoctorUserDao;
    private final TimeDoctorUserPreferencesDao timeDoctorUserPreferencesDao;
    private final TimeDoctorCompanyDao timeDoctorCompanyDao;
    private final TimeTrackingEntryDao timeTrackingEntryDao;
    private final TimeDoctorLocationDao timeDoctorLocationDao;
    private final TimeDoctorTeamUserStatusDao timeDoctorTeamUserStatusDao;
    private final TimeDoctorTeamUserDao timeDoctorTeamUserDao;

    /**
     * type decides how each DAO caches loaded entities; daoConfigMap must hold a config for all
     * ten DAO classes, as DaoMaster registers them.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Copying the master's config lets this session set up its own identity scope without
        // changing the shared entry that later sessions copy. A class missing from the map gives
        // null here, and the clone call then throws.
        timeDoctorFolderDaoConfig = daoConfigMap.get(TimeDoctorFolderDao.class).clone();
        timeDoctorFolderDaoConfig.initIdentityScope(type);

        timeDoctorProjectDaoConfig = daoConfigMap.get(TimeDoctorProjectDao.class).clone();
        timeDoctorProjectDaoConfig.initIdentityScope(type);

        timeDoctorTaskDaoConfig = daoConfigMap.get(TimeDoctorTaskDao.class).clone();
        timeDoctorTaskDaoConfig.initIdentityScope(type);

        timeDoctorUserDaoConfig = daoConfigMap.get(TimeDoctorUserDao.class).clone();
        timeDoctorUserDaoConfig.initIdentityScope(type);

        timeDoctorUserPreferencesDaoConfig = daoConfigMap.get(TimeDoctorUserPreferencesDao.class).clone();
        timeDoctorUserPreferencesDaoConfig.initIdentityScope(type);

        timeDoctorCompanyDaoConfig = daoConfigMap.get(TimeDoctorCompanyDao.class).clone();
        timeDoctorCompanyDaoConfig.initIdentityScope(type);

        timeTrackingEntryDaoConfig = daoConfigMap.get(TimeTrackingEntryDao.class).clone();
        timeTrackingEntryDaoConfig.initIdentityScope(type);

        timeDoctorLocationDaoConfig = daoConfigMap.get(TimeDoctorLocationDao.class).clone();
        timeDoctorLocationDaoConfig.initIdentityScope(type);

        timeDoctorTeamUserStatusDaoConfig = daoConfigMap.get(TimeDoctorTeamUserStatusDao.class).clone();
        timeDoctorTeamUserStatusDaoConfig.initIdentityScope(type);

        timeDoctorTeamUserDaoConfig = daoConfigMap.get(TimeDoctorTeamUserDao.class).clone();
        timeDoctorTeamUserDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its identity scope, because each DAO takes
        // its config at construction.
        timeDoctorFolderDao = new TimeDoctorFolderDao(timeDoctorFolderDaoConfig, this);
        timeDoctorProjectDao = new TimeDoctorProjectDao(timeDoctorProjectDaoConfig, this);
        timeDoctorTaskDao = new TimeDoctorTaskDao(timeDoctorTaskDaoConfig, this);
        timeDoctorUserDao = new TimeDoctorUserDao(timeDoctorUserDaoConfig, this);
        timeDoctorUserPreferencesDao = new TimeDoctorUserPreferencesDao(timeDoctorUserPreferencesDaoConfig, this);
        timeDoctorCompanyDao = new TimeDoctorCompanyDao(timeDoctorCompanyDaoConfig, this);
        timeTrackingEntryDao = new TimeTrackingEntryDao(timeTrackingEntryDaoConfig, this);
        timeDoctorLocationDao = new TimeDoctorLocationDao(timeDoctorLocationDaoConfig, this);
        timeDoctorTeamUserStatusDao = new TimeDoctorTeamUserStatusDao(timeDoctorTeamUserStatusDaoConfig, this);
        timeDoctorTeamUserDao = new TimeDoctorTeamUserDao(timeDoctorTeamUserDaoConfig, this);

        // Maps each entity class to its DAO so that generic session calls such as insert(entity)
        // reach the right table.
        registerDao(TimeDoctorFolder.class, timeDoctorFolderDao);
        registerDao(TimeDoctorProject.class, timeDoctorProjectDao);
        registerDao(TimeDoctorTask.class, timeDoctorTaskDao);
        registerDao(TimeDoctorUser.class, timeDoctorUserDao);
        registerDao(TimeDoctorUserPreferences.class, timeDoctorUserPreferencesDao);
        registerDao(TimeDoctorCompany.class, timeDoctorCompanyDao);
        registerDao(TimeTrackingEntry.class, timeTrackingEntryDao);
        registerDao(TimeDoctorLocation.class, timeDoctorLocationDao);
        registerDao(TimeDoctorTeamUserStatus.class, timeDoctorTeamUserStatusDao);
        registerDao(TimeDoctorTeamUser.class, timeDoctorTeamUserDao);
    }
    
    /**
     * Drops every cached entity in all ten scopes, so the next load re-reads rows from the
     * database instead of returning objects held from earlier; stored rows are not changed.
     */
    public void clear() {
        timeDoctorFolderDaoConfig.getIdentityScope().clear();
        timeDoctorProjectDaoConfig.getIdentityScope().clear();
        timeDoctorTaskDaoConfig.getIdentityScope().clear();
        timeDoctorUserDaoConfig.getIdentityScope().clear();
        timeDoctorUserPreferencesDaoConfig.getIdentityScope().clear();
        timeDoctorCompanyDaoConfig.getIdentityScope().clear();
        timeTrackingEntryDaoConfig.getIdentityScope().clear();
        timeDoctorLocationDaoConfig.getIdentityScope().clear();
        timeDoctorTeamUserStatusDaoConfig.getIdentityScope().clear();
        timeDoctorTeamUserDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the same DAO on every call and never creates a new one.
     */
    public TimeDoctorFolderDao getTimeDoctorFolderDao() {
        return timeDoctorFolderDao;
    }

    public TimeDoctorProjectDao getTimeDoctorProjectDao() {
        return timeDoctorProjectDao;
    }

    public TimeDoctorTaskDao getTimeDoctorTaskDao() {
        return timeDoctorTaskDao;
    }

    public TimeDoctorUserDao getTimeDoctorUserDao() {
        return timeDoctorUserDao;
    }

    public TimeDoctorUserPreferencesDao getTimeDoctorUserPreferencesDao() {
        return timeDoctorUserPreferencesDao;
    }

    public TimeDoctorCompanyDao getTimeDoctorCompanyDao() {
        return timeDoctorCompanyDao;
    }

    public TimeTrackingEntryDao getTimeTrackingEntryDao() {
        return timeTrackingEntryDao;
    }

    public TimeDoctorLocationDao getTimeDoctorLocationDao() {
        return timeDoctorLocationDao;
    }

    public TimeDoctorTeamUserStatusDao getTimeDoctorTeamUserStatusDao() {
        return timeDoctorTeamUserStatusDao;
    }

    public TimeDoctorTeamUserDao getTimeDoctorTeamUserDao() {
        return timeDoctorTeamUserDao;
    }

}
