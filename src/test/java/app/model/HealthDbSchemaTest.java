/*
 * Checks that DatabaseHelper.onCreate on an empty in-memory database creates the tables, inserts
 * one setting row for each INSERT in HealthDbSchema.insertSettingsSql, and seeds the sites that
 * StateStore offers as choices.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.util.DatabaseHelper;
import data.ChoiceItem;
import m2.StateStore;

@RunWith(RobolectricTestRunner.class)
public class HealthDbSchemaTest {

    @Test
    public void helperCreatesTablesSeedsEverySettingAndTheEnabledSites() {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(helper.getDatabase().isOpen());
        SQLiteDatabase db = SQLiteDatabase.create(null);
        helper.onCreate(db);

        Cursor c = db.rawQuery("SELECT COUNT(*) FROM setting", null);
        c.moveToFirst();
        // Splitting on INSERT gives one piece more than there are statements: "INSERT a; INSERT
        // b;" gives three pieces, so the expected count is 2.
        assertEquals(HealthDbSchema.insertSettingsSql.split("INSERT").length - 1, c.getInt(0));
        c.close();
        // the ketone high and uric acid low thresholds each have their own row
        c = db.rawQuery("SELECT conf_name, conf_ft_value FROM setting WHERE conf_name IN ('KT_HIGH', 'UA_LOW') ORDER BY conf_name", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(ThresholdDefaults.KT_HIGH, c.getFloat(1), 0);
        c.moveToNext();
        assertEquals("UA_LOW", c.getString(0));
        assertEquals(ThresholdDefaults.UA_LOW, c.getFloat(1), 0);
        c.close();

        List<ChoiceItem> sites = new StateStore(db).getChoices();
        // There are five choices, and the fifth, labelled "HealthSite Demo", holds gatewayUrls[8],
        // so choice positions and array positions differ.
        assertEquals(5, sites.size());
        assertEquals("HealthSite Demo", sites.get(4).getLabel());
        assertEquals(HealthDbSchema.gatewayUrls[8], sites.get(4).getValue());
        db.close();
    }
}
