package app.model;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthDbSchemaTest {
    @Test
    public void smoke() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (a INTEGER)");
        Cursor c = db.rawQuery("SELECT count(*) FROM t", null);
        assertTrue(c.moveToFirst());
    }
}
