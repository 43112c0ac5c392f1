/*
 * Opens the greenDAO database and upgrades its schema: a target version below 24 discards all data
 * and rebuilds the tables, while each target from 25 through 31 runs exactly one migration class,
 * the one whose resulting version equals the target.
 */
package com.garvero.timedoctor.service.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.model.entities.DaoMaster;
import com.garvero.timedoctor.service.model.migration.versions.MigrateV24ToV25;
import com.garvero.timedoctor.service.model.migration.versions.MigrateV25ToV26;
import com.garvero.timedoctor.service.model.migration.versions.MigrateV26ToV27;
import com.garvero.timedoctor.service.model.migration.versions.MigrateV27ToV28;
import com.garvero.timedoctor.service.model.migration.versions.MigrateV28ToV29;
import com.garvero.timedoctor.service.model.migration.versions.MigrateV29ToV30;
import com.garvero.timedoctor.service.model.migration.versions.MigrateV30ToV31;

import org.slf4j.Logger;

public class DatabaseOpenHelper extends DaoMaster.OpenHelper {

    public DatabaseOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        final Logger log = LoggingManager.getLogger(getClass());
        // Old schemas are not migrated: every table is dropped, the true flag lets each drop pass
        // over a missing table, and onCreate then builds the current schema empty.
        if (newVersion < 24) {
            log.info("Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        } else {
            // The old version is only passed along, so going from 27 to 29 calls MigrateV28ToV29
            // with 27; a target of 24 or above 31 matches no case and leaves the database
            // untouched here.
            switch (newVersion) {
                case 25:
                    new MigrateV24ToV25().applyMigration(db, oldVersion);
                    break;
                case 26:
                    new MigrateV25ToV26().applyMigration(db, oldVersion);
                    break;
                case 27:
                    new MigrateV26ToV27().applyMigration(db, oldVersion);
                    break;
                case 28:
                    new MigrateV27ToV28().applyMigration(db, oldVersion);
                    break;
                case 29:
                    new MigrateV28ToV29().applyMigration(db, oldVersion);
                    break;
                case 30:
                    new MigrateV29ToV30().applyMigration(db, oldVersion);
                    break;
                case 31:
                    new MigrateV30ToV31().applyMigration(db, oldVersion);
                    break;
            }
        }
    }


}
