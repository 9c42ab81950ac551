/*
 * Keeps one shared SQLiteOpenHelper for the version-1 health.db and fills a new database from
 * HealthDbSchema in order: tables first, then the settings rows, then one telehealth site row per
 * enabled region.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.HealthDbSchema;

/**
 * Opens the health database, creating its tables, the default settings and the telehealth sites
 * on first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;

    private DatabaseHelper(Context context) {
        super(context, "health.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the shared helper holds no reference to the
            // activity that first asked for it.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : HealthDbSchema.createTableSql) {
            db.execSQL(sql);
        }
        // execSQL runs one statement, and the seed holds one INSERT per setting.
        for (String sql : HealthDbSchema.insertSettingsSql.split(";")) {
            // Skips the blank piece after the final semicolon, and any piece between doubled
            // semicolons.
            if (sql.trim().length() > 0) {
                db.execSQL(sql);
            }
        }
        // The region arrays and keyBytes are read in parallel by index; a region is inserted only
        // when its enabled flag is exactly 1.
        for (int i = 0; i < HealthDbSchema.regionNames.length; i++) {
            if (HealthDbSchema.regionEnabled[i] != 1) {
                continue;
            }
            byte[] key = HealthDbSchema.keyBytes.get(i);
            ContentValues site = new ContentValues();
            site.put("site_name", HealthDbSchema.regionNames[i]);
            site.put("url", HealthDbSchema.gatewayUrls[i]);
            // The encryption flag follows whether the region has a key: 1 when it has one, 0 when
            // the key is null, which is then stored as null.
            site.put("encryption", key != null ? 1 : 0);
            site.put("encryption_key", key);
            db.insert("tele_health_system_url", null, site);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
