/*
 * Schema step 30 to 31 that adds company plan and registration date columns to the user table.
 */
package com.garvero.timedoctor.service.model.migration.versions;

import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.service.model.migration.Migration;
import com.garvero.timedoctor.service.model.migration.MigrationImpl;

public class MigrateV30ToV31 extends MigrationImpl {

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV29ToV30();
    }

    @Override
    public int getTargetVersion() {
        return 30;
    }

    /**
     * SQLite's ALTER TABLE adds one column per statement, hence two statements; neither column has
     * a default, so existing user rows read NULL in both.
     */
    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);
        // add new COMPANY_PLAN column to TIME_DOCTOR_USER table
        db.execSQL("ALTER TABLE TIME_DOCTOR_USER ADD COLUMN 'COMPANY_PLAN' STRING;");
        // add new REGISTRATION_DATE column to TIME_DOCTOR_USER table
        db.execSQL("ALTER TABLE TIME_DOCTOR_USER ADD COLUMN 'REGISTRATION_DATE' STRING;");
        return getMigratedVersion();
    }

    @Override
    public int getMigratedVersion() {
        return 31;
    }

}
