/*
 * Schema step 26 to 27 that adds a location-tracking flag column to the user table.
 */
package com.garvero.timedoctor.service.model.migration.versions;

import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.service.model.migration.Migration;
import com.garvero.timedoctor.service.model.migration.MigrationImpl;

public class MigrateV26ToV27 extends MigrationImpl {

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV25ToV26();
    }

    @Override
    public int getTargetVersion() {
        return 26;
    }

    /**
     * SQLite allows NOT NULL on ADD COLUMN only with a non-null default, so DEFAULT 0 fills
     * existing user rows with 0.
     */
    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);
        // add new IS_LOCATION_TRACKING_ENABLED column with default 0 to TIME_DOCTOR_USER table
        db.execSQL("ALTER TABLE TIME_DOCTOR_USER ADD COLUMN 'IS_LOCATION_TRACKING_ENABLED' INTEGER NOT NULL DEFAULT 0;");
        return getMigratedVersion();
    }

    @Override
    public int getMigratedVersion() {
        return 27;
    }

}
