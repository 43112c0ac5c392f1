package com.garvero.timedoctor.service.model.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * Brings the database up to the version a step starts from by running the earlier steps first.
 */
public abstract class MigrationImpl implements Migration {

    protected void prepareMigration(SQLiteDatabase db, int currentVersion) {
        if (currentVersion < getTargetVersion()) {
            Migration previous = getPreviousMigration();
            if (previous == null || previous.applyMigration(db, currentVersion) != getTargetVersion()) {
                throw new IllegalStateException("Cannot migrate the database from version " + currentVersion + " to " + getTargetVersion());
            }
        }
    }
}
