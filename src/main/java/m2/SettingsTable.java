/*
 * Reads and writes the setting table through Setting objects. getAll loads every row, and saveAll
 * writes a whole list inside one transaction.
 */
package m2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import data.Setting;

/**
 * The setting table: one row per conf_name.
 */
public class SettingsTable extends BaseDao {

    public SettingsTable(SQLiteDatabase db) {
        super(db, "setting");
    }

    public List<Setting> getAll() {
        List<Setting> settings = new ArrayList<>();
        Cursor cursor = rawQuery("SELECT conf_name, conf_value_type, conf_int_value, conf_str_value, conf_ft_value FROM setting",
                new ArrayList<String>());
        // Each row becomes a new Setting with all five columns copied, whatever its
        // conf_value_type.
        while (cursor.moveToNext()) {
            Setting setting = new Setting();
            setting.setKey(cursor.getString(0));
            setting.setType(cursor.getInt(1));
            setting.setIntValue(cursor.getInt(2));
            setting.setStringValue(cursor.getString(3));
            setting.setFloatValue(cursor.getFloat(4));
            settings.add(setting);
        }
        cursor.close();
        return settings;
    }

    /** Updates the row of each key, or inserts it when the key is new. */
    public void saveAll(List<Setting> settings) {
        // Each key is saved as an upsert: update first, then insert when no row changed. If the
        // same key appears twice in the list, the first one inserts and the second one updates
        // that row, so the later entry wins.
        try {
            db.beginTransaction();
            for (Setting setting : settings) {
                Map<String, Object> values = new HashMap<>();
                values.put("conf_name", setting.getKey());
                values.put("conf_value_type", setting.getType());
                values.put("conf_int_value", setting.getIntValue());
                values.put("conf_str_value", setting.getStringValue());
                values.put("conf_ft_value", setting.getFloatValue());
                Map<String, String> where = new HashMap<>();
                where.put("conf_name", setting.getKey());
                if (update(values, where) == 0) {
                    insertValues(values);
                }
            }
            // Reached only when every update and insert succeeded. If insertOrThrow throws first,
            // endTransaction in finally rolls back the whole batch, including rows already written
            // in this call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
