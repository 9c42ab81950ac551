/*
 * Imports readings from a meter into the medical record table and keeps the meter profiles those
 * readings belong to. importRecords walks the import items and has buildRecord turn each one into
 * a Measurement according to its reading class. It then checks the DAO for an identical stored
 * reading and inserts the rest with the demo flag and profile id. For glucose, buildRecord also
 * uses the EAT_TIME preference and the given meal times to classify the reading into a time slot
 * and meal period. The profile methods work on meter profiles keyed by device id.
 */
package analysis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.model.DailyTimeSlot;
import app.model.HbCalculationMode;
import app.model.ImportResult;
import app.model.IntervalHours;
import app.model.MealPeriod;
import app.model.ThresholdDefaults;

import app.util.MealTimeCalculator;
import app.util.PreferenceUtils;

import measure.MeasureType;

import reading.ImportCholesterol;
import reading.ImportGlucose;
import reading.ImportHematocrit;
import reading.ImportHemoglobin;
import reading.ImportItem;
import reading.ImportKetone;
import reading.ImportLactate;
import reading.ImportUricAcid;

import m2.MedicalRecordDao;
import m2.ProfileStore;

import data.Measurement;
import meter.MeterInfo;

import java.util.List;
import java.util.Map;

public class RecordImporter {

    private Context context;

    private ProfileStore profileStore;

    private MedicalRecordDao recordStore;

    public RecordImporter(SQLiteDatabase database, boolean isDemoMode, Context context) {
        profileStore = new ProfileStore(database, isDemoMode);
        recordStore = new MedicalRecordDao(database);

        this.context = context;
    }

    /**
     * Builds an unsaved row with upload state 0 from one import item; the reading class decides
     * which measure type and fields are set. An item of any other class gets only the device id,
     * the note and the upload state. The note is copied only when the item has entries.
     */
    private Measurement buildRecord(Context context, MeterInfo profile, ImportItem item, Map<String, String> mealTimes) {
        Measurement record = new Measurement();

        if (profile != null) {
            record.setDeviceId(profile.getDeviceId());
        }

        if (item.getEntries().size() > 0) {
            record.setNote(item.getRemark());
        }

        String model = profile.getModel();
        // Model "4183" selects the calculation mode written for hematocrit readings.
        boolean haveHctProfile = model.equals("4183");

        int[] detailType;
        MealPeriod period;


        record.setUploadState(0);

        if (item instanceof ImportGlucose) {
            ImportGlucose glucose = (ImportGlucose) item;

            record.setMeasureTime(glucose.getMeasuredAt().getTime());
            record.setType(MeasureType.BG.getCode());
            // The reading's source code goes into value4 and, for now, into the slot; the
            // classifier's result replaces the slot below.
            record.setValue4(glucose.getSource().getCode());
            record.setValue6(glucose.getTarget().getCode());
            record.setValue1(glucose.getValue());
            record.setMeasureSlot(glucose.getSource().getCode());

            record.setDeviceSerial(glucose.getSerial());
            record.setOperator(glucose.getOperator());
            record.setStatus(glucose.getStatus());

            // EAT_TIME is read as a Float, falling back to ThresholdDefaults.DEFAULT_ONE_FLOAT,
            // and converted into the meal interval used for classification.
            Float eatDuration = (Float) PreferenceUtils.getPreference(context, "EAT_TIME", ThresholdDefaults.DEFAULT_ONE_FLOAT);
            IntervalHours mealDuration = MealTimeCalculator.toEatDuration(eatDuration);

            // classify returns two values: [0] is a detail code stored in value5, and [1] is the
            // time slot id.
            detailType = MealTimeCalculator.classify(glucose.getSource(), record.getMeasureTime(), mealTimes, mealDuration);


            record.setValue5(detailType[0]);
            record.setMeasureSlot(detailType[1]);

            // The slot is taken relative to the before-breakfast slot id: offsets 0, 2 and 4 are
            // before-meal (AC), 1, 3 and 5 are after-meal (PC), 6 is AM and 7 is PM. For example,
            // slot id BeforeBreakfast + 3 gives PC.
            switch (detailType[1] - DailyTimeSlot.BeforeBreakfast.getSlotId()) {
                case 0:
                case 2:
                case 4:
                    period = MealPeriod.AC;
                    break;

                case 1:
                case 3:
                case 5:
                    period = MealPeriod.PC;
                    break;

                case 6:
                    period = MealPeriod.AM;
                    break;

                case 7:
                    period = MealPeriod.PM;
                    break;

                default:
                    // A slot outside those eight offsets returns the row with value5 still holding
                    // the classifier's detail code.
                    return record;
            }

            // Otherwise value5 is overwritten with the meal period code.
            record.setValue5(period.getCode());
        } else if (item instanceof ImportHematocrit) {
            ImportHematocrit im = (ImportHematocrit) item;

            record.setMeasureTime(im.getMeasuredAt().getTime());
            record.setType(MeasureType.HEMATOCRIT.getCode());
            record.setValue4(im.getSource().getCode());
            record.setValue1(im.getValue());
            // value5 holds the factor of NEEDCalculateHB when the meter model is "4183", and the
            // factor of NoNEEDCalculateHB for any other model.
            record.setValue5((haveHctProfile ? HbCalculationMode.NEEDCalculateHB : HbCalculationMode.NoNEEDCalculateHB).getFactor());

            record.setDeviceSerial(im.getSerial());
            record.setOperator(im.getOperator());
            record.setStatus(im.getStatus());
        } else if (item instanceof ImportKetone) {
            // This class and the ones below copy the same fields: time, type, source code in
            // value4, value, serial, operator and status.
            ImportKetone im = (ImportKetone) item;

            record.setMeasureTime(im.getMeasuredAt().getTime());
            record.setType(MeasureType.KT.getCode());
            record.setValue4(im.getSource().getCode());
            record.setValue1(im.getValue());

            record.setDeviceSerial(im.getSerial());
            record.setOperator(im.getOperator());
            record.setStatus(im.getStatus());
        } else if (item instanceof ImportHemoglobin) {
            ImportHemoglobin im = (ImportHemoglobin) item;

            record.setMeasureTime(im.getMeasuredAt().getTime());
            record.setType(MeasureType.HB.getCode());
            record.setValue4(im.getSource().getCode());
            record.setValue1(im.getValue());

            record.setDeviceSerial(im.getSerial());
            record.setOperator(im.getOperator());
            record.setStatus(im.getStatus());
        } else if (item instanceof ImportLactate) {
            ImportLactate im = (ImportLactate) item;

            record.setMeasureTime(im.getMeasuredAt().getTime());
            record.setType(MeasureType.LACTATE.getCode());
            record.setValue4(im.getSource().getCode());
            record.setValue1(im.getValue());

            record.setDeviceSerial(im.getSerial());
            record.setOperator(im.getOperator());
            record.setStatus(im.getStatus());
        } else if (item instanceof ImportUricAcid) {
            ImportUricAcid im = (ImportUricAcid) item;

            record.setMeasureTime(im.getMeasuredAt().getTime());
            record.setType(MeasureType.UA.getCode());
            record.setValue4(im.getSource().getCode());
            record.setValue1(im.getValue());

            record.setDeviceSerial(im.getSerial());
            record.setOperator(im.getOperator());
            record.setStatus(im.getStatus());
        } else if (item instanceof ImportCholesterol) {
            ImportCholesterol im = (ImportCholesterol) item;

            record.setMeasureTime(im.getMeasuredAt().getTime());
            record.setType(MeasureType.CHOL.getCode());
            record.setValue4(im.getSource().getCode());
            record.setValue1(im.getValue());

            record.setDeviceSerial(im.getSerial());
            record.setOperator(im.getOperator());
            record.setStatus(im.getStatus());
        }

        return record;
    }

    public MeterInfo getProfile(String deviceId) {

        // A null or empty device id returns null without querying the profile store.
        return TextUtils.isEmpty(deviceId) ? null : profileStore.findByKey(deviceId);
    }

    public int countProfiles(String deviceId) {
        return profileStore.countByKey(deviceId);
    }

    /**
     * Items are inserted last to first; null items and readings already stored are skipped. The
     * saved type is that of the last row inserted, or -1 when nothing was inserted. The result is
     * ImportSuccess when a row was inserted, else NoNeedImport.
     */
    public ImportResult importRecords(Context context, List<ImportItem> records, MeterInfo profile, Map<String, String> mealTimes, boolean isDemoMode, int profileId) {

        ImportResult result = ImportResult.NoNeedImport;
        profile.getModel();

        Measurement entity;

        entity = null;

        // Walks the list from its last item to its first, so rows are inserted in reverse list
        // order.
        for (int i = records.size() - 1; i >= 0; --i) {
            ImportItem reading = records.get(i);
            if (reading == null) {
                continue;
            }

            // The row is built before the duplicate check because the check compares its type,
            // values 1 to 3, time and raw data.
            Measurement record = buildRecord(context, profile, reading, mealTimes);
            // A reading that is already stored (the meter hands over all it holds) is not stored again.
            if (recordStore.hasRecord(String.valueOf(record.getType()), isDemoMode, record.getValue1(),
                    record.getValue2(), record.getValue3(), record.getMeasureTime(), record.getRawData()) == 1) {
                continue;
            }
            entity = record;
            // The demo flag and profile id are set only on rows that will be inserted, and each
            // row is inserted on its own.
            entity.setIsDemo(isDemoMode ? 1 : 0);
            entity.setMeterProfileId(profileId);

            recordStore.insert(entity);
        }

        if (entity == null) {
            PreferenceUtils.putPreference(context, "IMPORT_LASTED_MEASURETYPE", -1);
        } else {
            PreferenceUtils.putPreference(context, "IMPORT_LASTED_MEASURETYPE", entity.getType());
            result = ImportResult.ImportSuccess;
        }

        return result;
    }

    public void addProfile(String deviceId, String name, String model) {

        // A profile is inserted only when none exists for this device id; an existing profile
        // keeps its name and model.
        int count = profileStore.countByKey(deviceId);

        if (count == 0) {
            MeterInfo meter = new MeterInfo();
            meter.setName(name);
            meter.setModel(model);
            meter.setDeviceId(deviceId);

            profileStore.insert(meter);
        }
    }

    public void updateProfile(MeterInfo profile) {

        // A null profile or one without a name is ignored; any other profile goes to the store's
        // update.
        if (profile == null || profile.getName() == null) {
            return;
        }

        profileStore.update(profile);
    }

}
