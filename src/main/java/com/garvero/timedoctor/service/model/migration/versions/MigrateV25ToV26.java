/*
 * Schema step 25 to 26 that changes no tables: applyMigration runs only the shared MigrationImpl
 * preparation and reports 26.
 */
package com.garvero.timedoctor.service.model.migration.versions;

import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.service.model.migration.Migration;
import com.garvero.timedoctor.service.model.migration.MigrationImpl;

public class MigrateV25ToV26 extends MigrationImpl {

    @Override
    public Migration getPreviousMigration() {
        // Links back to the 24-to-25 step, the one that produced version 25.
        return new MigrateV24ToV25();
    }

    @Override
    public int getTargetVersion() {
        return 25;
    }

    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);
        return getMigratedVersion();
    }

    @Override
    public int getMigratedVersion() {
        return 26;
    }

}
