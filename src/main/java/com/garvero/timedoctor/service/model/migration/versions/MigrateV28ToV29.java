/*
 * Schema step 28 to 29 that adds a website URL column to the user table.
 */
package com.garvero.timedoctor.service.model.migration.versions;

import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.service.model.migration.Migration;
import com.garvero.timedoctor.service.model.migration.MigrationImpl;

public class MigrateV28ToV29 extends MigrationImpl {

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV27ToV28();
    }

    @Override
    public int getTargetVersion() {
        return 28;
    }

    /**
     * The column has no default, so existing user rows read NULL for it; ALTER TABLE fails if the
     * column already exists, so this must run once per database.
     */
    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);
        // add new WEB_SITE_URL column to TIME_DOCTOR_USER table
        db.execSQL("ALTER TABLE TIME_DOCTOR_USER ADD COLUMN 'WEB_SITE_URL' STRING;");
        return getMigratedVersion();
    }

    @Override
    public int getMigratedVersion() {
        return 29;
    }

}
