package com.garvero.timedoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.ServerManager;
import com.garvero.timedoctor.service.model.BaseModel;
import com.garvero.timedoctor.service.model.entities.DaoMaster;
import com.garvero.timedoctor.service.model.migration.DatabaseOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    private static List<String> names(SQLiteDatabase db, String sql) {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails, e.g. for a query with no
        // name column, where getColumnIndex returns -1 and getString throws.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext())
                names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        return names;
    }

    @Test
    public void freshDatabaseIsCreatedAtSchema31WithAllTables() {
        // The test relies on ServerManager.init to open the database behind BaseModel's DAO
        // session.
        ServerManager.init();
        SQLiteDatabase db = BaseModel.getDaoSession().getDatabase();

        assertEquals(31, db.getVersion());
        // In LIKE, '_' matches any one character, so the pattern takes every table whose name is
        // TIME followed by at least one more character.
        List<String> tables = names(db, "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'TIME_%'");
        // Ten such tables, two of them also checked by name.
        assertEquals(10, tables.size());
        assertTrue(tables.contains("TIME_DOCTOR_PROJECT"));
        assertTrue(tables.contains("TIME_DOCTOR_LOCATION"));
    }

    @Test
    public void schema24DatabaseIsUpgradedStepByStepTo31() {
        String path = TimeDoctorApplication.context().getDatabasePath("old").getPath();
        // The databases directory may not exist yet, and SQLite cannot create a file inside a
        // missing directory.
        TimeDoctorApplication.context().getDatabasePath("old").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        DaoMaster.createAllTables(old, false);
        old.execSQL("DROP TABLE TIME_DOCTOR_LOCATION");
        // Removes four user columns that the upgrade must restore, alongside the location table
        // above and IS_LOCAL_COPY below.
        for (String column : new String[]{"IS_LOCATION_TRACKING_ENABLED", "WEB_SITE_URL", "COMPANY_PLAN", "REGISTRATION_DATE"})
            old.execSQL("ALTER TABLE TIME_DOCTOR_USER DROP COLUMN " + column);
        old.execSQL("ALTER TABLE TIME_DOCTOR_PROJECT DROP COLUMN IS_LOCAL_COPY");
        // One project row with a known name, used to check that the upgrade keeps existing data.
        old.execSQL("INSERT INTO TIME_DOCTOR_PROJECT (DB_ID, DELETED, NAME, OPTIONS, USER_ID) VALUES (5, 0, 'Old', '', 7)");
        // Version 24 makes the next open through DatabaseOpenHelper run its upgrade to 31.
        old.setVersion(24);
        old.close();

        SQLiteDatabase db = new DatabaseOpenHelper(TimeDoctorApplication.context(), "old", null).getWritableDatabase();

        assertEquals(31, db.getVersion());
        assertTrue(names(db, "SELECT name FROM sqlite_master WHERE type='table'").contains("TIME_DOCTOR_LOCATION"));
        List<String> userColumns = names(db, "PRAGMA table_info(TIME_DOCTOR_USER)");
        assertTrue(userColumns.contains("IS_LOCATION_TRACKING_ENABLED"));
        assertTrue(userColumns.contains("WEB_SITE_URL"));
        assertTrue(userColumns.contains("COMPANY_PLAN"));
        assertTrue(userColumns.contains("REGISTRATION_DATE"));
        try (Cursor cursor = db.rawQuery("SELECT NAME, IS_LOCAL_COPY FROM TIME_DOCTOR_PROJECT", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Old", cursor.getString(0));
            // The restored IS_LOCAL_COPY column reads 0 for the row that existed before the
            // upgrade.
            assertEquals(0, cursor.getInt(1));
        }
    }
}
