/*
 * Schema step 24 to 25 that creates the location table after the shared MigrationImpl preparation;
 * as the first step it has no predecessor.
 */
package com.garvero.timedoctor.service.model.migration.versions;

import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.service.model.entities.TimeDoctorLocationDao;
import com.garvero.timedoctor.service.model.migration.Migration;
import com.garvero.timedoctor.service.model.migration.MigrationImpl;

public class MigrateV24ToV25 extends MigrationImpl {

    @Override
    public Migration getPreviousMigration() {
        return null;
    }

    @Override
    public int getTargetVersion() {
        return 24;
    }

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);
        // The true flag makes greenDAO use IF NOT EXISTS, so an existing table is left alone.
        TimeDoctorLocationDao.createTable(db, true);
        return getMigratedVersion();
    }

    @Override
    public int getMigratedVersion() {
        return 25;
    }

}
