/*
 * One schema step: its starting and resulting versions, the step before it, and how to apply it.
 */
package com.garvero.timedoctor.service.model.migration;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {

    public Migration getPreviousMigration();

    public int getTargetVersion();

    public int applyMigration(SQLiteDatabase db, int oldVersion);

    public int getMigratedVersion();

}
