/*
 * Reads and writes meter profiles in a table chosen once at construction from the demo flag. Rows
 * are found by device_mac. countByKey lets a caller choose between insert and update, because
 * update changes nothing when no row has that device_mac.
 */
package m2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meter.MeterInfo;

/**
 * The meter profiles, keyed by device_mac: meter_profile, or demo_meter_profile in demo mode.
 */
public class ProfileStore extends BaseDao {

    public ProfileStore(SQLiteDatabase db, boolean isDemoMode) {
        super(db, isDemoMode ? "demo_meter_profile" : "meter_profile");
    }

    /** Empties the demo profile table (demo true) or the real one. */
    public void deleteByDemo(boolean demo) {
        // Names its table directly rather than using the one picked at construction. A store
        // opened on the real table can therefore empty the demo table, and the reverse.
        db.delete(demo ? "demo_meter_profile" : "meter_profile", null, null);
    }

    public MeterInfo findByKey(String deviceId) {
        List<String> args = new ArrayList<>();
        args.add(deviceId);
        Cursor cursor = rawQuery("SELECT _id, device_type, device_id, device_mac FROM " + table + " WHERE device_mac = ?", args);
        MeterInfo meter = null;
        // Returns null when no row has this device_mac. If several match, only the first row the
        // cursor returns is read.
        if (cursor.moveToFirst()) {
            meter = new MeterInfo();
            meter.setId(cursor.getInt(0));
            meter.setModel(cursor.getString(1));
            meter.setName(cursor.getString(2));
            meter.setDeviceId(cursor.getString(3));
        }
        cursor.close();
        return meter;
    }

    public int countByKey(String deviceId) {
        List<String> args = new ArrayList<>();
        args.add(deviceId);
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM " + table + " WHERE device_mac = ?", args);
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds. The count is 0 for an
        // unknown device_mac.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void insert(MeterInfo meter) {
        insertValues(toValues(meter));
    }

    public void update(MeterInfo meter) {
        Map<String, String> where = new HashMap<>();
        where.put("device_mac", meter.getDeviceId());
        // device_mac is both the key and one of the columns rewritten, so it is set to the same
        // value it was matched on.
        update(toValues(meter), where);
    }

    private Map<String, Object> toValues(MeterInfo meter) {
        Map<String, Object> values = new HashMap<>();
        values.put("device_type", meter.getModel());
        values.put("device_id", meter.getName());
        values.put("device_mac", meter.getDeviceId());
        return values;
    }
}
