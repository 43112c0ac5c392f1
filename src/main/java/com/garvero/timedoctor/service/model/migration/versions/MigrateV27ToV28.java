/*
 * Schema step 27 to 28 that changes no tables: applyMigration runs only the shared MigrationImpl
 * preparation and reports 28.
 */
package com.garvero.timedoctor.service.model.migration.versions;

import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.service.model.migration.Migration;
import com.garvero.timedoctor.service.model.migration.MigrationImpl;

public class MigrateV27ToV28 extends MigrationImpl {

    @Override
    public Migration getPreviousMigration() {
        // Links back to the 26-to-27 step, which produced version 27.
        return new MigrateV26ToV27();
    }

    @Override
    public int getTargetVersion() {
        return 27;
    }

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);
        return getMigratedVersion();
    }

    @Override
    public int getMigratedVersion() {
        return 28;
    }

}
