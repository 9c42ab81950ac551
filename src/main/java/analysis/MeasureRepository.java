/*
 * Reads stored measurements through a medical record DAO and turns each row into a typed record
 * object for its measure type. toRecord maps a type code to a BgReading, ValueRecord, KetoneEntry,
 * PressureEntry, WeightEntry or HemoglobinEntry. convertAll applies toRecord to query results and
 * drops Invalid rows, and the query methods return either these records or raw rows. One shared
 * instance comes from getInstance, and the update methods pass straight through to the DAO.
 */
package analysis;

import android.database.sqlite.SQLiteDatabase;

import app.util.MealTimeCalculator;

import measure.MeasureStatus;
import measure.MeasureType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import m2.MedicalRecordDao;
import m2.ProfileStore;

import data.Measurement;

import app.record.BgReading;
import entry.HemoglobinEntry;
import entry.KetoneEntry;
import entry.PressureEntry;
import app.record.Record;
import app.record.ValueRecord;
import entry.WeightEntry;

public class MeasureRepository {

    private static MeasureRepository instance = null;

    /**
     * Public, so callers can reach the DAO directly as well as through this class.
     */
    public MedicalRecordDao store;
    private ProfileStore profileStore;

    public MeasureRepository(SQLiteDatabase database, boolean isDemoMode) {
        store = new MedicalRecordDao(database);
        profileStore = new ProfileStore(database, isDemoMode);
        // The DAO's cache is emptied as soon as the repository is built.
        store.cache.clear();
    }

    /**
     * Rows with status Invalid are dropped and the rest keep the DAO's order. The result is never
     * null; an empty input gives an empty list. A row whose type code toRecord does not map
     * adds a null element.
     */
    private List<Record> convertAll(List<Measurement> measures) {
        List<Record> entries = new ArrayList<>();
        for (Measurement measure : measures) {
            if (measure.getStatus() == MeasureStatus.Invalid) {
                continue;
            }

            entries.add(toRecord(measure));
        }

        return entries;
    }

    /**
     * Creates the instance on the first call only; later calls ignore their arguments.
     */
    public static synchronized MeasureRepository getInstance(SQLiteDatabase database, boolean isDemoMode) {

        if (instance == null) {
            instance = new MeasureRepository(database, isDemoMode);
        }

        return instance;
    }

    /**
     * Copies a row's fields into the record class for its type code and returns null for any code
     * not listed. Codes 1 and 90 to 95 share one case, where 1 gives a BgReading and the others a
     * ValueRecord. Code 2 is ketone, 7 pressure, 8 weight, and 60 and 61 hemoglobin.
     */
    public Record toRecord(Measurement record) {

        Record target = null;
        switch (record.getType()) {
            case 1:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
                if (record.getType() == 1) {
                    target = new BgReading();
                    BgReading entity = (BgReading) target;
                    entity.setId(record.getId());
                    entity.setDate(new Date(record.getMeasureTime()));
                    entity.setNote(record.getNote());
                    entity.setUploadState(record.getUploadState());
                    entity.setDeviceId(record.getDeviceId());
                    entity.setOperator(record.getOperator());
                    entity.setSource(record.getValue6());
                    entity.setValue(record.getValue1());
                    // For glucose, the test type comes from value4, while value6 feeds both the
                    // source and the range type.
                    entity.setTestType(MealTimeCalculator.toTestType((int) record.getValue4()));
                    entity.setMeasureType(MealTimeCalculator.toMeterType(record.getType()));
                    entity.setRangeType(MealTimeCalculator.toTestType(record.getValue6()));
                    entity.setSpecialType(MealTimeCalculator.toTestType(record.getValue7()));
                } else {
                    target = new ValueRecord();
                    ValueRecord entity = (ValueRecord) target;
                    entity.setId(record.getId());
                    entity.setDate(new Date(record.getMeasureTime()));
                    entity.setNote(record.getNote());
                    entity.setUploadState(record.getUploadState());
                    entity.setDeviceId(record.getDeviceId());
                    entity.setOperator(record.getOperator());
                    entity.setSource(record.getValue6());
                    entity.setValue(record.getValue1());
                    entity.setMeasureType(MealTimeCalculator.toMeterType(record.getType()));
                    // These types take their test type from value6, which is also their source.
                    // They also carry the status, value8, value9 and a calculation mode taken from
                    // value5.
                    entity.setTestType(MealTimeCalculator.toTestType(record.getValue6()));
                    entity.setValue8(record.getRawValue8());
                    entity.setValue9(record.getValue9());
                    entity.setStatus(record.getStatus());
                    entity.setCalcMode(record.getValue5());
                }

                break;

            case 2:
                target = new KetoneEntry();
                KetoneEntry ketoneEntry = (KetoneEntry) target;
                ketoneEntry.setId(record.getId());
                ketoneEntry.setDate(new Date(record.getMeasureTime()));
                ketoneEntry.setNote(record.getNote());
                ketoneEntry.setDeviceId(record.getDeviceId());
                ketoneEntry.setOperator(record.getOperator());
                ketoneEntry.setSource(record.getValue6());
                ketoneEntry.setValue1(record.getValue1());
                ketoneEntry.setValue2(record.getValue2());
                ketoneEntry.setValue3(record.getValue3());
                ketoneEntry.setValue4(record.getValue4());
                // Any value5 above zero marks the ketone reading positive; zero or a negative
                // value does not.
                ketoneEntry.setPositive(record.getValue5() > 0);
                break;

            case 7:
                target = new PressureEntry();
                PressureEntry pressureEntry = (PressureEntry) target;
                pressureEntry.setId(record.getId());
                pressureEntry.setDate(new Date(record.getMeasureTime()));
                pressureEntry.setNote(record.getNote());
                pressureEntry.setDeviceId(record.getDeviceId());
                pressureEntry.setOperator(record.getOperator());
                pressureEntry.setSource(record.getValue6());
                // Both pressure values are cast to int, dropping the fraction, so 120.7 becomes
                // 120.
                pressureEntry.setSystolic((int) record.getValue1());
                pressureEntry.setDiastolic((int) record.getValue2());
                break;

            case 8:
                target = new WeightEntry();
                WeightEntry weightEntry = (WeightEntry) target;
                weightEntry.setId(record.getId());
                weightEntry.setDate(new Date(record.getMeasureTime()));
                weightEntry.setNote(record.getNote());
                weightEntry.setDeviceId(record.getDeviceId());
                weightEntry.setOperator(record.getOperator());
                weightEntry.setSource(record.getValue6());
                weightEntry.setWeight(record.getValue1());
                weightEntry.setFatRate(record.getValue3());
                break;

            case 60:
            case 61:
                target = new HemoglobinEntry();
                HemoglobinEntry entity = (HemoglobinEntry) target;
                entity.setId(record.getId());
                entity.setDate(new Date(record.getMeasureTime()));
                entity.setNote(record.getNote());
                entity.setDeviceId(record.getDeviceId());
                entity.setOperator(record.getOperator());
                entity.setSource(record.getValue6());
                entity.setHemoglobin(record.getValue1());
                break;
        }

        return target;
    }

    public Record getLatest(MeasureType type, boolean demoMode) {

        // A null type passes a null filter to the DAO. The first converted record is returned
        // after Invalid rows are dropped, so which one counts as latest depends on the DAO's
        // order; it can be null when that row's type code is not mapped.
        List<Measurement> measures = store.queryByType(type == null ? null : String.valueOf(type.getCode()), demoMode);
        List<Record> records = convertAll(measures);

        if (records.size() > 0) {
            return records.get(0);
        }

        return null;
    }

    public List<Record> getAllByType(MeasureType type, boolean demoMode) {

        // Works like getLatest but uses the DAO's loadAll and returns the whole converted list,
        // which is never null.
        List<Measurement> measures = store.loadAll(type == null ? null : String.valueOf(type.getCode()), demoMode);
        return convertAll(measures);
    }

    public Measurement findRecord(int id, boolean demoMode) {
        // Returns the raw row without conversion, or null when no row has this id.
        Measurement measure = store.getById(String.valueOf(id), demoMode);

        if (measure == null) {
            return null;
        }

        return measure;
    }

    public Measurement findRecordEntry(int id, boolean demoMode) {
        // Same lookup as findRecord, returning the raw row or null.
        Measurement measure = store.getById(String.valueOf(id), demoMode);

        if (measure == null) {
            return null;
        }

        return measure;
    }

    public int countRecords(boolean demoMode) {
        // Null for all three filters counts every record in the chosen mode.
        return store.countRecords(null, null, null, demoMode);
    }

    public Record getRecord(int id, boolean demoMode) {
        Measurement target = store.getById(String.valueOf(id), demoMode);

        if (target == null) {
            return null;
        }

        // Can still return null when the row's type code has no case in toRecord.
        return toRecord(target);
    }

    public void saveUploadState(Measurement measure, boolean demoMode) {
        // Writes through the DAO's updateStatus for the given mode.
        store.updateStatus(measure, demoMode);
    }

    public void saveNote(Measurement measure, boolean demoMode) {
        // Writes through the DAO's updateContent for the given mode.
        store.updateContent(measure, demoMode);
    }
}
