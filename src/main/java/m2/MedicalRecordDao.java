/*
 * Reads and writes measurement rows in the medical_record SQLite table through helpers inherited
 * from BaseDao (rawQuery, insertValues, update, delete, joinColumns), turning cursor rows into
 * Measurement objects or Object[] arrays. Most reads bind the isdemo flag as the first query
 * argument and drop rows whose value_4 or type1 equals 3. The public cache list is filled by
 * loadAll when it is called with demo true and no type, and from then on loadAll and getById
 * answer demo reads from it instead of the database. queryJoinedWithProfile left-joins the meter
 * profile table (or its demo twin) and hands the cursor to readJoinedRows, which folds each
 * hematocrit row into the blood-glucose row listed just before it. insertAll wraps repeated insert
 * calls in one transaction on the inherited db handle.
 */
package m2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import measure.MeasureStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.HbCalculationMode;

import app.util.MealTimeCalculator;

import measure.MeasureType;

import data.Measurement;

public class MedicalRecordDao extends BaseDao {

    /**
     * Demo-only snapshot of every type's rows, in _id descending order. It is filled only at the
     * end of loadAll(type empty or null, demo true). Once it is non-empty, loadAll and getById
     * read from it for demo requests and do not go back to the database. No insert, update or
     * delete in this class changes it.
     */
    public List<Measurement> cache = new ArrayList<>();

    private Measurement tmpRecord   = new Measurement();

    /**
     * The table name goes to BaseDao together with the database handle. insertAll later uses that
     * same db field directly for its transaction.
     */
    public MedicalRecordDao(SQLiteDatabase db) {
        super(db, "medical_record");
    }

    /**
     * Unqualified column list for the single-table SELECTs. Each mapping loop looks these columns
     * up by name with getColumnIndexOrThrow, so removing a name here makes that read throw
     * IllegalArgumentException.
     */
    private List<String> medicalRecordColumns() {
        List<String> cs = new ArrayList<String>();
        cs.add("_id");
        cs.add("m_type");
        cs.add("m_datetime");
        cs.add("value_1");
        cs.add("value_2");
        cs.add("value_3");
        cs.add("value_4");
        cs.add("value_5");
        cs.add("value_6");
        cs.add("value_7");
        cs.add("value_8");
        cs.add("measure_slot");
        cs.add("meter_profile_id");
        cs.add("raw_data");
        cs.add("rec_status");
        cs.add("rec_status2");
        cs.add("data_sys_id");
        cs.add("gid");
        cs.add("pid");
        cs.add("isdemo");
        cs.add("extension_id");
        cs.add("content");
        cs.add("type1");
        cs.add("type2");
        return cs;
    }

    /**
     * Table-qualified columns for the join in queryJoinedWithProfile. device_type and device_id
     * come from demo_meter_profile when demo is true and from meter_profile otherwise. The two
     * ternaries are written with opposite conditions, but both pick the same table for a given
     * demo value. readJoinedRows reads these columns by their bare names, so each bare name must
     * stay unique in the result.
     */
    private List<String> joinedColumns(boolean demo) {
        List<String> cs = new ArrayList<String>();
        cs.add("medical_record._id");
        cs.add("medical_record.m_type");
        cs.add("medical_record.m_datetime");
        cs.add("medical_record.value_1");
        cs.add("medical_record.value_2");
        cs.add("medical_record.value_3");
        cs.add("medical_record.value_4");
        cs.add("medical_record.value_5");
        cs.add("medical_record.measure_slot");
        cs.add((demo ? "demo_meter_profile" : "meter_profile")
                + "." + "device_type");
        cs.add((!demo ? "meter_profile" : "demo_meter_profile")
                + "." + "device_id");
        cs.add("medical_record.rec_status");
        cs.add("medical_record.rec_status2");
        cs.add("medical_record.data_sys_id");
        cs.add("medical_record.gid");
        cs.add("medical_record.pid");
        cs.add("medical_record.extension_id");
        cs.add("medical_record.content");
        cs.add("medical_record.value_6");
        cs.add("medical_record.value_7");
        cs.add("medical_record.value_8");
        cs.add("medical_record.type2");
        return cs;
    }

    /**
     * Converts each cursor row into a 22-slot Object[] in a fixed order. Slot 0 is _id, 1 is
     * m_type, 3 is value_1, 7 is value_5, 17 is content and 20 is value_8. The loop below then
     * edits and removes rows by these slot numbers, so reordering the array breaks it.
     */
    private List<Object[]> readJoinedRows(Cursor cur) {
        List<Object[]> rows = new ArrayList<Object[]>();
        while (cur.moveToNext()) {
            rows.add(new Object[] {
                    cur.getInt(cur.getColumnIndexOrThrow("_id")),
                    cur.getInt(cur.getColumnIndexOrThrow("m_type")),
                    cur.getLong(cur.getColumnIndexOrThrow("m_datetime")),
                    cur.getDouble(cur.getColumnIndexOrThrow("value_1")),
                    cur.getDouble(cur.getColumnIndexOrThrow("value_2")),
                    cur.getDouble(cur.getColumnIndexOrThrow("value_3")),
                    cur.getInt(cur.getColumnIndexOrThrow("value_4")),
                    cur.getInt(cur.getColumnIndexOrThrow("value_5")),
                    cur.getInt(cur.getColumnIndexOrThrow("measure_slot")),
                    cur.getString(cur.getColumnIndexOrThrow("device_type")),
                    cur.getString(cur.getColumnIndexOrThrow("device_id")),
                    cur.getInt(cur.getColumnIndexOrThrow("rec_status")),
                    cur.getInt(cur.getColumnIndexOrThrow("rec_status2")),
                    cur.getString(cur.getColumnIndexOrThrow("data_sys_id")),
                    cur.getString(cur.getColumnIndexOrThrow("gid")),
                    cur.getString(cur.getColumnIndexOrThrow("pid")),
                    cur.getInt(cur.getColumnIndexOrThrow("extension_id")),
                    cur.getString(cur.getColumnIndexOrThrow("content")),
                    cur.getDouble(cur.getColumnIndexOrThrow("value_6")),
                    cur.getDouble(cur.getColumnIndexOrThrow("value_7")),
                    cur.getInt(cur.getColumnIndexOrThrow("value_8")),
                    cur.getInt(cur.getColumnIndexOrThrow("type2")),
            });
        }
        // The cursor is closed here even though the caller opened it, so the caller must not touch
        // cur after this call.
        cur.close();
        Integer type = null;
        Integer value5 = null;
        // Rows arrive in _id descending order, so rows[i-1] is the record with the next higher
        // _id. Example: [BG id 11, Hct id 10 with value_1 42.7 and a valid value_8] puts 42
        // (Float.intValue truncates) into the BG row's value_5 slot and drops the Hct row, leaving
        // one row. With [BG, Hct, Hct], both Hct rows fold into the same BG row, and the later one
        // overwrites the first. An Hct row at index 0, or one not preceded by a BG row, is simply
        // dropped.
        for(int i=0;i<rows.size();i++){
            // Slot 1 holds the Integer m_type; it is turned into text and parsed back to an
            // Integer.
            type = Integer.valueOf(rows.get(i)[1].toString());
            value5 = (Integer) rows.get(i)[7];
            // 抓到Type=Hct
            if(type.intValue() == MeasureType.HEMATOCRIT.getCode()){
                int hctvalue5 =  (Integer) rows.get(i)[7];
                HbCalculationMode.NEEDCalculateHB.getFactor();
                // 前一筆為 Type = BG
                if((i-1)>=0 && Integer.valueOf(rows.get(i-1)[1].toString()).intValue() == MeasureType.BG.getCode()){
                    // Hct 紀錄 value8 = 無效, BG 紀錄 value5 設為 0
                    if(Float.valueOf(rows.get(i)[20].toString())
                            .intValue() == MeasureStatus.Invalid.getStatusCode()){
                        // Only slot 7 of the earlier BG row changes; its other slots stay as read.
                        rows.get(i-1)[7] = 0;
                    }else{
                        // 搬移HCT數值到前一筆BG紀錄的 value5 欄位中
                        rows.get(i-1)[7] = Float.valueOf(rows.get(i)[3].toString())
                                .intValue();
                        rows.set(i-1,rows.get(i-1));
                    }
                }
                // Hct 紀錄本身不回傳
                rows.remove(i);
                // remove shifts the later rows down by one. Stepping i back makes the next pass
                // look at the row that moved into index i; without this step, that row would be
                // skipped.
                i--;
            }
        }
        return rows;
    }

    /**
     * @param  demo   true:測試紀錄， false:一般量測紀錄
     */
    public void deleteByDemo(boolean demo) {
        // Deletes every row with the given isdemo value ("1" or "0"), whatever its type or time.
        // The cache field is left as it is.
        Map<String,String> whereArgs = new HashMap<String, String>();
        whereArgs.put("isdemo", demo?"1":"0");

        delete(whereArgs);
    }

    /**
     * 依類型及時間區間查詢最新一筆資料
     * @param type 數值類型
     * @param startdected 量測起始時間
     * @param enddected 量測結束時間
     * @param demo 記錄類別, 是否為測試資料
     * @return result
     */
    public List<Measurement> queryByTypeAndTime(String type, String startdected, String enddected, boolean demo) {
        // Empty or null type and time bounds are simply left out of the WHERE clause. Both time
        // bounds are inclusive and are bound as strings. Because of ORDER BY m_datetime DESC with
        // LIMIT 1, the list holds at most one record: the latest match, or nothing.
        List<String> whereArgs = new ArrayList<String>();

        String columns = joinColumns(medicalRecordColumns());
        StringBuilder sb = new StringBuilder();

        sb.append( " SELECT " + columns );
        sb.append( " FROM medical_record" );
        // The always-true term lets each later filter start with AND, whichever optional filters
        // are present.
        sb.append( " WHERE 1 = 1 " );
        sb.append( " AND isdemo = ? " );
        // whereArgs must be added in the same order as the ? placeholders are appended.
        whereArgs.add(demo?"1":"0");
        if (!TextUtils.isEmpty(type)) {
            sb.append( " AND m_type = ? ");
            whereArgs.add( type );
        }
        if (!TextUtils.isEmpty(startdected)) {
            sb.append( " AND m_datetime >= ? ");
            whereArgs.add( startdected );
        }
        if (!TextUtils.isEmpty(enddected)) {
            sb.append( " AND m_datetime <= ? ");
            whereArgs.add( enddected );
        }
        /**
         * 搜尋紀錄時需比對，filter出不要的資料
         * 1.value4≠3
         * 2.type1≠3
         */
        sb.append( " AND value_4 != 3 " );
        sb.append( " AND type1 != 3 " );

        // ORDER
        sb.append( " ORDER BY m_datetime DESC " );

        // Limits the result to the newest matching row. queryByRange is the same query without
        // this limit.
        sb.append( " LIMIT 1 " );

        Cursor cursor = rawQuery(sb.toString(), whereArgs);

        List<Measurement> result = new ArrayList<Measurement>();
        // The mapping is the same as in queryByRange, loadAll and getById. value_6 and value_7
        // fill both the raw and the plain fields. value_8 is kept raw and also turned into a
        // MeasureStatus.
        for ( ; cursor.moveToNext() ; ) {
            Measurement record = new Measurement();
            record.setId(cursor.getInt( cursor.getColumnIndexOrThrow("_id") ));
            record.setType(cursor.getInt( cursor.getColumnIndexOrThrow("m_type") ));
            record.setMeasureTime(cursor.getLong( cursor.getColumnIndexOrThrow("m_datetime") ));
            record.setValue1(cursor.getDouble( cursor.getColumnIndexOrThrow("value_1") ));
            record.setValue2(cursor.getDouble( cursor.getColumnIndexOrThrow("value_2") ));
            record.setValue3(cursor.getDouble( cursor.getColumnIndexOrThrow("value_3") ));
            record.setValue4(cursor.getDouble( cursor.getColumnIndexOrThrow("value_4") ));
            record.setValue5(cursor.getDouble( cursor.getColumnIndexOrThrow("value_5") ));
            record.setRawValue6(cursor.getDouble( cursor.getColumnIndexOrThrow("value_6") ));
            record.setValue6(record.getRawValue6());
            record.setRawValue7(cursor.getDouble( cursor.getColumnIndexOrThrow("value_7") ));
            record.setValue7(record.getRawValue7());
            record.setRawValue8(cursor.getInt( cursor.getColumnIndexOrThrow("value_8") ));
            record.setStatus(MeasureStatus.fromCode(record.getRawValue8()));
            record.setMeasureSlot(cursor.getInt( cursor.getColumnIndexOrThrow("measure_slot") ));
            record.setMeterProfileId(cursor.getInt( cursor.getColumnIndexOrThrow("meter_profile_id") ));
            record.setRawData(cursor.getString( cursor.getColumnIndexOrThrow("raw_data") ));
            record.setUploadState(cursor.getInt( cursor.getColumnIndexOrThrow("rec_status") ));
            record.setRecStatus2(cursor.getInt( cursor.getColumnIndexOrThrow("rec_status2") ));
            record.setDataSysId(cursor.getString( cursor.getColumnIndexOrThrow("data_sys_id") ));
            record.setGid(cursor.getString( cursor.getColumnIndexOrThrow("gid") ));
            record.setPid(cursor.getString( cursor.getColumnIndexOrThrow("pid") ));
            record.setIsDemo(cursor.getInt( cursor.getColumnIndexOrThrow("isdemo") ));
            record.setExtensionId(cursor.getInt( cursor.getColumnIndexOrThrow("extension_id") ));
            record.setNote(cursor.getString( cursor.getColumnIndexOrThrow("content") ));
            record.setType1(cursor.getInt( cursor.getColumnIndexOrThrow("type1") ));
            record.setType2(cursor.getInt( cursor.getColumnIndexOrThrow("type2") ));
            result.add(record);
        }
        cursor.close();

        return result;
    }

    /**
     * 查詢指定類型的最新一筆資料
     */
    public List<Measurement> queryByType(String type, boolean demo) {

        // The latest record of one type with no time bounds; type empty or null means any type.
        return queryByTypeAndTime( type, null, null, demo );

    }
    /**
     * 檢查資料是否存在DB中
     *
     * @param demo 記錄類別, 是否為測試資料
     * @return 存在回傳 1, 否則 0
     */
    public int hasRecord(String type,boolean demo,double value1,double value2,double value3,long m_datetime,String content){
        // Returns 1 when a stored row has the same demo flag, type and exact m_datetime, has
        // value_1..3 each within 0.0001 of the arguments, and has matching content text; otherwise
        // it returns 0. type must be non-null, because it is bound and compared with equals below.
        List<Measurement> records = new ArrayList<Measurement>();
        String cont = "";
        List<String> whereArgs = new ArrayList<String>();

        String columns = joinColumns(medicalRecordColumns());
        StringBuilder sb = new StringBuilder();
        sb.append( " SELECT " + columns );
        sb.append( " FROM medical_record" );
        sb.append( " WHERE 1 = 1 " );
        sb.append( " AND isdemo = ? " );
        whereArgs.add(demo ? "1" : "0");

        // The value_4 != 3 filter is applied only when type is the BG code. For other types, rows
        // with value_4 equal to 3 can still count as duplicates.
        if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(MeasureType.BG.getCode()))) {
            sb.append( " AND value_4 != 3 " );
        }
        sb.append( " AND m_type = ? " );
        whereArgs.add( type );
        sb.append( " AND m_datetime = ? " );
        whereArgs.add( String.valueOf(m_datetime) );

        // ORDER
        sb.append( " ORDER BY m_datetime DESC " );

        // The incoming value_1 is converted once, before the loop. Stored values are converted per
        // row further down, so both sides end up in the same unit.
        if (type.equals("93")) {
            value1 = MealTimeCalculator.convertLactate(value1);
        }
        Cursor cursor = rawQuery(sb.toString(), whereArgs);
        while(cursor.moveToNext()) {
            double storedValue1 = cursor.getDouble( cursor.getColumnIndexOrThrow("value_1"));
            double storedValue2 = cursor.getDouble( cursor.getColumnIndexOrThrow("value_2"));
            double storedValue3 = cursor.getDouble( cursor.getColumnIndexOrThrow("value_3"));
            // For type "8", the text compared is taken from raw_data. "abc~1-2-3" yields "1-2-3".
            // If there is no "~", or more than one, the whole raw_data string is used.
            if (type.equals("8")) {
                // raw_data 格式為 "前段~內容" 時取 ~ 之後的內容
                cont = cursor.getString(cursor.getColumnIndexOrThrow("raw_data"));
                String[] parts = cont.split("\\~");
                if (parts.length == 2) {
                    cont = parts[1];
                }
            } else {
                // For every other type, the stored side becomes the all-zero default further down.
                // Such a row therefore matches only when content is empty or reduces to that same
                // default.
                cont = "";
            }

            // The default is applied inside the loop, but after the first pass content is no
            // longer empty, so repeating it changes nothing.
            if(TextUtils.isEmpty(content))
                content ="0-0-0-0-0-0-0";
            if (TextUtils.isEmpty(cont))
                cont ="0-0-0-0-0-0-0";
            // Removes a ".0" that ends a number from both sides so float text and integer text
            // compare equal, e.g. "5.0-3.0" and "5-3".
            cont = cont.replaceAll("\\.0+(?![0-9])","");
            content = content.replaceAll("\\.0+(?![0-9])","");
            // For type "93" both the stored and the incoming value_1 go through convertLactate
            // before the tolerance test, so they are compared in the same unit; the incoming one
            // once, before the loop.
            if (type.equals("93")) {
                storedValue1 = MealTimeCalculator.convertLactate(storedValue1);
            }
            // Each value must fall within ±0.0001 of the stored one. For example, 5.00005 matches
            // a stored 5.0, but 5.0002 does not.
            if(value1 <= (storedValue1 + 0.0001) && value1 >= (storedValue1 - 0.0001)
                    && value2 <= (storedValue2 + 0.0001) && value2 >= (storedValue2 - 0.0001)
                    && value3 <= (storedValue3 + 0.0001) && value3 >= (storedValue3 - 0.0001)
                    && cont.equals(content)) {
                // The cursor is closed before the early return, because the close after the loop
                // would be skipped.
                cursor.close();
                return 1;
            }
        }
        cursor.close();

        // Reached when no row matched, including when the query returned no rows at all.
        return 0;
    }

    // sort: true 依 m_datetime 排序, false 依 _id 排序
    public List<Measurement> queryByRange(String type, String startdected, String enddected, boolean demo, boolean sort) {
        // Same filters as queryByTypeAndTime but with no LIMIT, so every matching row is returned.
        // sort chooses between newest measurement time first and newest inserted row first.
        List<String> whereArgs = new ArrayList<String>();

        String columns = joinColumns(medicalRecordColumns());
        StringBuilder sb = new StringBuilder();

        sb.append( " SELECT " + columns );
        sb.append( " FROM medical_record" );
        sb.append( " WHERE 1 = 1 " );
        sb.append( " AND isdemo = ? " );
        whereArgs.add(demo?"1":"0");
        if (!TextUtils.isEmpty(type)) {
            sb.append( " AND m_type = ? ");
            whereArgs.add( type );
        }
        if (!TextUtils.isEmpty(startdected)) {
            sb.append( " AND m_datetime >= ? ");
            // The bounds are already Strings, and the isEmpty check above keeps nulls from
            // reaching String.valueOf.
            whereArgs.add( String.valueOf(startdected) );
        }
        if (!TextUtils.isEmpty(enddected)) {
            sb.append( " AND m_datetime <= ? ");
            whereArgs.add( String.valueOf(enddected) );
        }
        /**
         * 搜尋紀錄時需比對，filter出不要的資料
         * 1.value4≠3
         * 2.type1≠3
         */
        sb.append( " AND value_4 != 3 " );
        sb.append( " AND type1 != 3 " );

        // ORDER
        sb.append(sort ? " ORDER BY m_datetime DESC " :
                         " ORDER BY _id DESC ");

        Cursor cursor = rawQuery(sb.toString(), whereArgs);

        List<Measurement> result = new ArrayList<Measurement>();
        for ( ; cursor.moveToNext() ; ) {
            Measurement record = new Measurement();
            record.setId(cursor.getInt( cursor.getColumnIndexOrThrow("_id") ));
            record.setType(cursor.getInt( cursor.getColumnIndexOrThrow("m_type") ));
            record.setMeasureTime(cursor.getLong( cursor.getColumnIndexOrThrow("m_datetime") ));
            record.setValue1(cursor.getDouble( cursor.getColumnIndexOrThrow("value_1") ));
            record.setValue2(cursor.getDouble( cursor.getColumnIndexOrThrow("value_2") ));
            record.setValue3(cursor.getDouble( cursor.getColumnIndexOrThrow("value_3") ));
            record.setValue4(cursor.getDouble( cursor.getColumnIndexOrThrow("value_4") ));
            record.setValue5(cursor.getDouble( cursor.getColumnIndexOrThrow("value_5") ));
            record.setRawValue6(cursor.getDouble( cursor.getColumnIndexOrThrow("value_6") ));
            record.setValue6(record.getRawValue6());
            record.setRawValue7(cursor.getDouble( cursor.getColumnIndexOrThrow("value_7") ));
            record.setValue7(record.getRawValue7());
            record.setRawValue8(cursor.getInt( cursor.getColumnIndexOrThrow("value_8") ));
            record.setStatus(MeasureStatus.fromCode(record.getRawValue8()));
            record.setMeasureSlot(cursor.getInt( cursor.getColumnIndexOrThrow("measure_slot") ));
            record.setMeterProfileId(cursor.getInt( cursor.getColumnIndexOrThrow("meter_profile_id") ));
            record.setRawData(cursor.getString( cursor.getColumnIndexOrThrow("raw_data") ));
            record.setUploadState(cursor.getInt( cursor.getColumnIndexOrThrow("rec_status") ));
            record.setRecStatus2(cursor.getInt( cursor.getColumnIndexOrThrow("rec_status2") ));
            record.setDataSysId(cursor.getString( cursor.getColumnIndexOrThrow("data_sys_id") ));
            record.setGid(cursor.getString( cursor.getColumnIndexOrThrow("gid") ));
            record.setPid(cursor.getString( cursor.getColumnIndexOrThrow("pid") ));
            record.setIsDemo(cursor.getInt( cursor.getColumnIndexOrThrow("isdemo") ));
            record.setExtensionId(cursor.getInt( cursor.getColumnIndexOrThrow("extension_id") ));
            record.setNote(cursor.getString( cursor.getColumnIndexOrThrow("content") ));
            record.setType1(cursor.getInt( cursor.getColumnIndexOrThrow("type1") ));
            record.setType2(cursor.getInt( cursor.getColumnIndexOrThrow("type2") ));

            result.add(record);
        }
        cursor.close();

        return result;
    }

    /**
     * 查詢紀錄並重設 cache；
     * 測試資料且 cache 不為空時直接從 cache 取出
     */
    public List<Measurement> loadAll(String type, boolean demo) {
        // Non-demo calls, and demo calls while the cache is empty, query the database with no time
        // bounds. Demo calls with a non-empty cache filter the cache instead. In that case type,
        // when not null, must be numeric text, because Integer.valueOf parses it. The cached
        // Measurement objects themselves go into the result, so changes a caller makes to them
        // show up in later cache reads.
        List<Measurement> result = new ArrayList<Measurement>();
        // The cache is consulted only when both conditions fail: demo is true and the cache holds
        // at least one record.
        if(cache.size() == 0 || !demo) {
            List<String> whereArgs = new ArrayList<String>();
            String columns = joinColumns(medicalRecordColumns());
            StringBuilder sb = new StringBuilder();
            sb.append(" SELECT " + columns);
            sb.append(" FROM medical_record");
            sb.append(" WHERE 1 = 1 ");
            sb.append(" AND isdemo = ? ");
            whereArgs.add(demo ? "1" : "0");
            if (!TextUtils.isEmpty(type)) {
                sb.append(" AND m_type = ? ");
                whereArgs.add(type);
            }

            /**
             * 搜尋紀錄時需比對，filter出不要的資料
             * 1.value4≠3
             * 2.type1≠3
             */
            sb.append(" AND value_4 != 3 ");
            sb.append(" AND type1 != 3 ");

            // ORDER
            sb.append(" ORDER BY _id DESC ");

            Cursor cursor = rawQuery(sb.toString(), whereArgs);
            for (; cursor.moveToNext(); ) {
                Measurement record = new Measurement();
                record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                record.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
                record.setMeasureTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                record.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
                record.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
                record.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
                record.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
                record.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
                record.setRawValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
                record.setValue6(record.getRawValue6());
                record.setRawValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
                record.setValue7(record.getRawValue7());
                record.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
                record.setStatus(MeasureStatus.fromCode(record.getRawValue8()));
                record.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
                record.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
                record.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
                record.setUploadState(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
                record.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
                record.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
                record.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
                record.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
                record.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
                record.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
                record.setNote(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                record.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
                record.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));

                result.add(record);
            }
            cursor.close();
        } else {
            for(int i = 0; i < cache.size(); i++) {
                // A null type returns every cached record. Any other value keeps only records
                // whose type equals the parsed number.
                if(type != null){
                    if(cache.get(i).getType() == Integer.valueOf(type).intValue()){
                        result.add(cache.get(i));
                    }
                }else{
                    result.add(cache.get(i));
                }
            }
            return result;
        }

        // The cache is a copy of the list returned, so clearing it leaves a caller's list alone.
        // Only demo rows of every type are cached, since only demo reads use the cache and it
        // stands for all of them.
        if (demo && TextUtils.isEmpty(type)) {
            cache.clear();
            cache = new ArrayList<Measurement>(result);
        }
        return result;
    }

    // 依 _id 查詢單筆紀錄
    public Measurement getById(String id, boolean demo) {
        // The database is queried for non-demo calls, for an empty cache, or for an empty id. An
        // empty id drops the _id filter, so the first row the query yields is returned; there is
        // no ORDER BY. id must be non-null. On the cache path it must be numeric text, or
        // Integer.valueOf throws NumberFormatException.
        if(cache.size() == 0 || !demo || id.isEmpty()) {
            Measurement record = null;
            List<String> whereArgs = new ArrayList<String>();

            String columns = joinColumns(medicalRecordColumns());
            StringBuilder sb = new StringBuilder();
            sb.append(" SELECT " + columns);
            sb.append(" FROM medical_record");
            sb.append(" WHERE 1 = 1 ");
            sb.append(" AND isdemo = ? ");
            whereArgs.add(demo ? "1" : "0");
            if (!TextUtils.isEmpty(id)) {
                sb.append(" AND _id = ? ");
                whereArgs.add(id);
            }
            Cursor cursor = rawQuery(sb.toString(), whereArgs);
            // Only the first row is mapped; the result is null when the query yields no rows.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                record = new Measurement();
                record.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                record.setType(cursor.getInt(cursor.getColumnIndexOrThrow("m_type")));
                record.setMeasureTime(cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")));
                record.setValue1(cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")));
                record.setValue2(cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")));
                record.setValue3(cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")));
                record.setValue4(cursor.getDouble(cursor.getColumnIndexOrThrow("value_4")));
                record.setValue5(cursor.getDouble(cursor.getColumnIndexOrThrow("value_5")));
                record.setRawValue6(cursor.getDouble(cursor.getColumnIndexOrThrow("value_6")));
                record.setValue6(record.getRawValue6());
                record.setRawValue7(cursor.getDouble(cursor.getColumnIndexOrThrow("value_7")));
                record.setValue7(record.getRawValue7());
                record.setRawValue8(cursor.getInt(cursor.getColumnIndexOrThrow("value_8")));
                record.setStatus(MeasureStatus.fromCode(record.getRawValue8()));
                record.setMeasureSlot(cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")));
                record.setMeterProfileId(cursor.getInt(cursor.getColumnIndexOrThrow("meter_profile_id")));
                record.setRawData(cursor.getString(cursor.getColumnIndexOrThrow("raw_data")));
                record.setUploadState(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")));
                record.setRecStatus2(cursor.getInt(cursor.getColumnIndexOrThrow("rec_status2")));
                record.setDataSysId(cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")));
                record.setGid(cursor.getString(cursor.getColumnIndexOrThrow("gid")));
                record.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
                record.setIsDemo(cursor.getInt(cursor.getColumnIndexOrThrow("isdemo")));
                record.setExtensionId(cursor.getInt(cursor.getColumnIndexOrThrow("extension_id")));
                record.setNote(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                record.setType1(cursor.getInt(cursor.getColumnIndexOrThrow("type1")));
                record.setType2(cursor.getInt(cursor.getColumnIndexOrThrow("type2")));
            }
            cursor.close();
            return record;
        }else{
            // Linear search by _id; null when no cached record has that id.
            for(int i=0; i< cache.size(); i++){
                if(cache.get(i).getId() == Integer.valueOf(id).intValue()){
                    return cache.get(i);
                }
            }
            return null;
        }
    }

    /**
     * Counts rows under the same filters as queryByRange. The result is 0 when nothing matches.
     */
    public int countRecords(String type, String startdected, String enddected, boolean demo) {

        List<String> whereArgs = new ArrayList<String>();

        StringBuilder sb = new StringBuilder();
        // The _count alias is what getColumnIndexOrThrow looks for below.
        sb.append( " SELECT COUNT(*) AS _count" );
        sb.append( " FROM medical_record" );
        sb.append( " WHERE 1 = 1 " );
        sb.append( " AND isdemo = ? " );
        whereArgs.add(demo?"1":"0");
        if(!TextUtils.isEmpty(type)) {
            sb.append( " AND m_type = ? " );
            whereArgs.add( type );
        }
        if(!TextUtils.isEmpty(startdected)) {
            sb.append( " AND m_datetime >= ? " );
            whereArgs.add( startdected );
        }
        if(!TextUtils.isEmpty(enddected)) {
            sb.append( " AND m_datetime <= ? " );
            whereArgs.add( enddected );
        }
        /**
         * 搜尋紀錄時需比對，filter出不要的資料
         * 1.value4≠3
         * 2.type1≠3
         */
        sb.append( " AND value_4 != 3 " );
        sb.append( " AND type1 != 3 " );

        Cursor cursor = rawQuery(sb.toString(), whereArgs);
        // COUNT(*) always yields exactly one row, so moveToFirst has a row to land on even when
        // nothing matches.
        cursor.moveToFirst();
        int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
        cursor.close();

        return count;
    }

    /**
     * The LEFT JOIN keeps records whose meter_profile_id matches no profile row. For those
     * records, device_type and device_id come back as null. Rows already marked by markUploaded
     * (rec_status 1) are left out.
     */
    public List<Object[]> queryJoinedWithProfile(boolean demo) {

        List<String> whereArgs = new ArrayList<String>();

        String columns = joinColumns(joinedColumns(demo));
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT " + columns);
        sb.append(" FROM medical_record");
        sb.append(" LEFT JOIN " + (demo ? "demo_meter_profile" : "meter_profile"));
        sb.append(" ON medical_record.meter_profile_id = "
                + (!demo ? "meter_profile" : "demo_meter_profile") + "." + "_id");
        sb.append(" WHERE 1 = 1 ");
        sb.append(" AND isdemo = ? ");
        whereArgs.add(demo?"1":"0");

        /**
         * 搜尋紀錄時需比對，filter出不要的資料
         * 1.value4≠3
         * 2.type1≠3
         */
        sb.append( " AND value_4 != 3 " );
        sb.append( " AND type1 != 3 " );

        // markUploaded writes rec_status 1, so records it has handled drop out of this list.
        sb.append( " AND medical_record.rec_status != 1 " );

        // readJoinedRows pairs each hematocrit row with rows[i-1], which relies on this _id
        // descending order.
        sb.append( " ORDER BY medical_record._id DESC " );

        Cursor cur = rawQuery(sb.toString(), whereArgs);
        return readJoinedRows(cur);
    }

    /**
     * 新增一筆量測資料
     */
    public void insert( Measurement record ) {
        // _id is not written, and value_8 is stored from the status code. record.getStatus() must
        // therefore be non-null, or getStatusCode throws. The plain value6 and value7 are written,
        // not their raw copies. The cache is not updated.
        HashMap<String, Object> contentValues = new HashMap<String, Object>();
        contentValues.put("m_type", record.getType());
        contentValues.put("m_datetime", record.getMeasureTime());
        contentValues.put("value_1", record.getValue1());
        contentValues.put("value_2", record.getValue2());
        contentValues.put("value_3", record.getValue3());
        contentValues.put("value_4", record.getValue4());
        contentValues.put("value_5", record.getValue5());
        contentValues.put("value_6", record.getValue6());
        contentValues.put("value_7", record.getValue7());
        contentValues.put("value_8", record.getStatus().getStatusCode());
        contentValues.put("measure_slot", record.getMeasureSlot());
        contentValues.put("meter_profile_id", record.getMeterProfileId());
        contentValues.put("raw_data", record.getRawData());

        contentValues.put("rec_status", record.getUploadState());
        contentValues.put("rec_status2", record.getRecStatus2());
        contentValues.put("data_sys_id", record.getDataSysId());
        contentValues.put("gid", record.getGid());
        contentValues.put("pid", record.getPid());
        contentValues.put("isdemo", record.getIsDemo());
        contentValues.put("extension_id", record.getExtensionId());
        contentValues.put("content", record.getNote());
        contentValues.put("type1", record.getType1());
        contentValues.put("type2", record.getType2());

        insertValues(contentValues);
    }

    /**
     * 新增多筆量測資料
     */
    public void insertAll(List<Measurement> records) {
        // All inserts commit together. If any insert throws, setTransactionSuccessful is skipped
        // and endTransaction rolls back the earlier inserts of this call. An empty list opens and
        // commits an empty transaction.
        try {
            db.beginTransaction();
            for(Measurement record: records) {
                insert(record);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    @Override
    public String toString() {
        // Includes the whole cache list, so the text grows with the number of cached demo records.
        return "MedicalRecordDao{" +
                "historyMomoryMedicalRecords=" + cache +
                ", tmpHostoryMedicalRecord=" + tmpRecord +
                '}';
    }

    /**
     * 更新記錄的內容
     * @param demo 記錄的類別, for 是否為測試資料
     */
    public void updateContent(Measurement record, boolean demo) {
        // Only the content column changes. The row must match both _id and the demo flag, so a
        // wrong flag updates nothing. Cached copies keep their old note.
        Map<String, Object> setValues = new HashMap<String, Object>();
        setValues.put("content", record.getNote());

        Map<String, String> whereArgs = new HashMap<String, String>();
        whereArgs.put("_id", String.valueOf(record.getId()));
        whereArgs.put("isdemo", demo?"1":"0");
        update(setValues, whereArgs);
    }

    /**
     * Matches on _id alone, unlike updateContent and updateStatus, which also require the isdemo
     * flag. Setting rec_status to 1 removes the row from queryJoinedWithProfile results.
     */
    public void markUploaded(int id, String dataSysId, String gid, String pid) {
        HashMap<String, Object> setValues = new HashMap<String, Object>();
        setValues.put("rec_status", 1);
        setValues.put("data_sys_id", dataSysId);
        setValues.put("gid", gid);
        setValues.put("pid", pid);
        HashMap<String, String> whereArgs = new HashMap<String, String>();
        whereArgs.put("_id", String.valueOf(id));
        update(setValues, whereArgs);
    }

    /**
     * 更新記錄的上傳狀態
     * @param demo 記錄的類別, for 是否為測試資料
     */
    public void updateStatus(Measurement record, boolean demo) {
        // Writes both status columns from the record, matched by _id and the demo flag. Cached
        // copies are not refreshed.
        Map<String, Object> setValues = new HashMap<String, Object>();
        setValues.put("rec_status", record.getUploadState());
        setValues.put("rec_status2", record.getRecStatus2());

        Map<String, String> whereArgs = new HashMap<String, String>();
        whereArgs.put("_id", String.valueOf(record.getId()));
        whereArgs.put("isdemo", demo?"1":"0");
        update(setValues, whereArgs);
    }
}
