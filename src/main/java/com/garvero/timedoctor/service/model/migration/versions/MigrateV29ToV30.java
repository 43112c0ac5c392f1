/*
 * Schema step 29 to 30 that adds a local-copy flag column to the project table.
 */
package com.garvero.timedoctor.service.model.migration.versions;

import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.service.model.migration.Migration;
import com.garvero.timedoctor.service.model.migration.MigrationImpl;

public class MigrateV29ToV30 extends MigrationImpl {

    @Override
    public Migration getPreviousMigration() {
        return new MigrateV28ToV29();
    }

    @Override
    public int getTargetVersion() {
        return 29;
    }

    /**
     * The DEFAULT 0 is written into every existing project row, and the column stays nullable, so
     * an explicit NULL insert is still accepted.
     */
    @Override
    public int applyMigration(SQLiteDatabase db, int oldVersion) {
        super.prepareMigration(db, oldVersion);
        // add new IS_LOCAL_COPY column to TIME_DOCTOR_PROJECT table
        db.execSQL("ALTER TABLE TIME_DOCTOR_PROJECT ADD COLUMN 'IS_LOCAL_COPY' INTEGER DEFAULT 0;");
        return getMigratedVersion();
    }

    @Override
    public int getMigratedVersion() {
        return 30;
    }

}
