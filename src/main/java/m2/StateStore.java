/*
 * Lists the telehealth sites as ChoiceItem pairs of site name and URL.
 */
package m2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import data.ChoiceItem;

/**
 * The telehealth sites of the tele_health_system_url table.
 */
public class StateStore extends BaseDao {

    public StateStore(SQLiteDatabase db) {
        super(db, "tele_health_system_url");
    }

    public List<ChoiceItem> getChoices() {
        List<ChoiceItem> choices = new ArrayList<>();
        // Ordering by _id gives a stable order across calls. An empty table gives an empty list.
        Cursor cursor = rawQuery("SELECT site_name, url FROM tele_health_system_url ORDER BY _id", new ArrayList<String>());
        while (cursor.moveToNext()) {
            choices.add(new ChoiceItem(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return choices;
    }
}
