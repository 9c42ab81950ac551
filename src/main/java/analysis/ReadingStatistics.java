package analysis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import measure.MeasureStatus;
import measure.MeasureType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.model.LabUnit;
import app.model.DailyTimeSlot;
import app.model.MeasureSlot;

import app.util.DateFormatUtils;
import app.util.MealTimeCalculator;
import app.util.PreferenceUtils;

import app.model.ThresholdDefaults;
import data.Measurement;
import app.record.BgReading;
import reading.GlucoseStats;
import app.record.ValueRecord;
import app.record.Record;
import m2.MedicalRecordDao;

public class ReadingStatistics {

    private static ReadingStatistics instance = null;
    private MedicalRecordDao query;
    private MeasureRepository lookup;

    /**
     * Shared across all callers. Filled only by loadReadings while demoMode is set; an
     * empty list means the cache has not been loaded.
     */
    public static List<Record> readings = new ArrayList<>();
    /**
     * Raw rows from the most recent range query. getRecord searches this list only while readings
     * is non-empty and demoMode is set.
     */
    public static List<Measurement> records = new ArrayList<>();

    public ReadingStatistics(SQLiteDatabase database, boolean demoMode) {
        this.query = new MedicalRecordDao(database);
        this.lookup = new MeasureRepository(database, demoMode);
    }

    /** Divides and rounds the result to the given number of decimal places. */
    private double divideRounded(double numerator, double denominator, int places) {
        // Example: 7 / 3 with places 1 gives 2.333, scaled to 23.33, rounded to 23, then divided
        // back to 2.3. With places 0 the long from Math.round widens to a double. The callers
        // avoid a zero denominator by checking the count first.
        double result = numerator / denominator;
        return (places > 0)
                ? Math.round(result * Math.pow(10, places)) / Math.pow(10, places)
                : Math.round(result);
    }

    /** Tracks min/max of a KT value and counts it as high or normal against the high threshold. */
    private void accumulateKt(double high, double value, GlucoseStats entry) {
        // A stored max or min of 0 marks the bucket as empty, so the first value always sets both
        // bounds.
        if (entry.getMax() == 0 || (float) value > (float) entry.getMax()) {
            entry.setMax((float) value);
        }
        if (entry.getMin() == 0 || (float) value < (float) entry.getMin()) {
            entry.setMin((float) value);
        }

        // A high of -1 means no threshold, so every value counts as normal. Comparing in float
        // means a value equal to the limit at float precision is not high.
        if (high != -1 && (float) value > (float) high) {
            entry.setHighCount(entry.getHighCount() + 1);
        } else {
            entry.setNormalCount(entry.getNormalCount() + 1);
        }
        entry.setTotalCount(entry.getTotalCount() + 1);
    }

    /**
     * Accumulates a glucose reading into the appropriate GlucoseStats bucket.
     *
     * @param limMin      Lower bound of the target in mg/dL (used while mmolL==false)
     * @param limMax      Upper bound of the target in mg/dL (used while mmolL==false)
     * @param value       The reading value in mg/dL
     * @param limMinMmol  Lower bound of the target in mmol/L (used while mmolL==true)
     * @param limMaxMmol  Upper bound of the target in mmol/L (used while mmolL==true)
     * @param valueMmol   The reading value in mmol/L
     * @param mmolL       Whether the display unit is mmol/L
     * @param entry       The target GlucoseStats bucket
     */
    private void accumulateGlucose(double limMin, double limMax, double value, double limMinMmol, double limMaxMmol, double valueMmol, boolean mmolL, GlucoseStats entry) {
        // Track overall highest / lowest
        if (entry.getMax() != 0) {
            // In mmol/L mode the extremes are compared on the converted value. setMaxValues stores
            // both units together, so the mg/dL and mmol/L maxima always come from the same
            // reading.
            if (mmolL) {
                if ((float) valueMmol > (float) entry.getMaxMmol()) {
                    entry.setMaxValues((float) value, (float) valueMmol);
                }
            } else {
                if ((float) value > (float) entry.getMax()) {
                    entry.setMaxValues((float) value, (float) valueMmol);
                }
            }
        } else {
            entry.setMaxValues((float) value, (float) valueMmol);
        }

        // A stored min of 0 means no reading yet, so the first reading sets the minimum.
        if (entry.getMin() != 0) {
            if (mmolL) {
                if ((float) valueMmol < (float) entry.getMinMmol()) {
                    entry.setMinValues((float) value, (float) valueMmol);
                }
            } else {
                if ((float) value < (float) entry.getMin()) {
                    entry.setMinValues((float) value, (float) valueMmol);
                }
            }
        } else {
            // setMinValues keeps the two units paired, just like the maximum.
            entry.setMinValues((float) value, (float) valueMmol);
        }

        // Classify the reading
        if (mmolL) {
            // Compare the mmol/L value against the mmol/L thresholds
            if (limMinMmol != -1 && (float) valueMmol < (float) limMinMmol) {
                // Low is tested before high, so a reading matches at most one class even when the
                // limits overlap. A limit of -1 switches off that side of the check.
                entry.setLowCount(entry.getLowCount() + 1);
            } else if (limMaxMmol != -1 && (float) valueMmol > (float) limMaxMmol) {
                entry.setHighCount(entry.getHighCount() + 1);
            } else {
                entry.setNormalCount(entry.getNormalCount() + 1);
            }
        } else {
            if (limMin != -1 && (float) value < (float) limMin) {
                entry.setLowCount(entry.getLowCount() + 1);
            } else if (limMax != -1 && (float) value > (float) limMax) {
                entry.setHighCount(entry.getHighCount() + 1);
            } else {
                entry.setNormalCount(entry.getNormalCount() + 1);
            }
        }

        // The total is counted in every branch, so for each bucket total = low + normal + high.
        entry.setTotalCount(entry.getTotalCount() + 1);
    }

    /**
     * Generic range classifier for non-glucose measures (HB, CHOL, UA, LACTATE, etc.).
     * Same classification as accumulateGlucose but without the mmol/L dual-path.
     */
    private void accumulateRange(double limMin, double limMax, double value, GlucoseStats entry) {
        // 0 is the sentinel for an unset bound here too, so a genuine 0 reading never sticks as
        // the minimum.
        if (entry.getMax() == 0 || (float) value > (float) entry.getMax()) {
            entry.setMax((float) value);
        }
        if (entry.getMin() == 0 || (float) value < (float) entry.getMin()) {
            entry.setMin((float) value);
        }

        // Limits of -1 mean not configured. Types that pass only lim2 can never be counted as low.
        if (limMin != -1 && (float) value < (float) limMin) {
            entry.setLowCount(entry.getLowCount() + 1);
        } else if (limMax != -1 && (float) value > (float) limMax) {
            entry.setHighCount(entry.getHighCount() + 1);
        } else {
            entry.setNormalCount(entry.getNormalCount() + 1);
        }
        entry.setTotalCount(entry.getTotalCount() + 1);
    }

    /**
     * Each call empties the shared static caches, so the next loadReadings with demoMode
     * set queries the whole table again. The instance itself is created once, so later db and
     * demoMode arguments are ignored.
     */
    public static synchronized ReadingStatistics getInstance(SQLiteDatabase db, boolean demoMode) {
        if (instance == null) {
            instance = new ReadingStatistics(db, demoMode);
        }
        readings.clear();
        records.clear();

        return instance;
    }


    /**
     * Aggregates glucose (BG) readings into per-meal-slot and overall statistics.
     *
     * <p>Readings are grouped by their meal-time slot into four buckets: pre-meal (AC),
     * post-meal (PC), night (AM) and sleep (PM). Each bucket tracks average, min, max and
     * low/normal/high counts. An "ALL" summary totals the counts and the overall average.
     * Readings are classified against the mg/dL or mmol/L targets depending on the
     * {@code GLUCOSE_UNIT} preference.
     *
     * @param from             Start of the date range (inclusive).
     * @param to               End of the date range (inclusive).
     * @param myContext        Android context for reading preferences.
     * @param demoMode         Flag passed to the record queries; also enables the in-memory cache.
     * @return Map of {@link MeasureSlot} to {@link GlucoseStats}, or {@code null} if no data.
     */
    public HashMap<MeasureSlot, GlucoseStats> getGlucoseStats(Date from, Date to, Context myContext, boolean demoMode) {
        // Shadows the static field of the same name. This is the list returned by loadReadings.
        List<Record> records = loadReadings(from, to, demoMode);
        if (records.size() == 0)
            return null;

        // mg/dL targets are read as ints and mmol/L targets as floats. Both sets are loaded up
        // front because the unit decides which set accumulateGlucose uses.
        int breakfastBeforeLim1 = (int) PreferenceUtils.getPreference(myContext, "AC_TARGET_LOW", ThresholdDefaults.AC_TARGET_LOW),
                breakfastBeforeLim2 = (int) PreferenceUtils.getPreference(myContext, "AC_TARGET_HIGH", ThresholdDefaults.AC_TARGET_HIGH),
                breakfastAfterLim1 = (int) PreferenceUtils.getPreference(myContext, "PC_TARGET_LOW", ThresholdDefaults.PC_TARGET_LOW),
                breakfastAfterLim2 = (int) PreferenceUtils.getPreference(myContext, "PC_TARGET_HIGH", ThresholdDefaults.PC_TARGET_HIGH),
                dinnerAMLim1 = (int) PreferenceUtils.getPreference(myContext, "NIGHT_TARGET_LOW", ThresholdDefaults.NIGHT_TARGET_LOW),
                dinnerAMLim2 = (int) PreferenceUtils.getPreference(myContext, "NIGHT_TARGET_HIGH", ThresholdDefaults.NIGHT_TARGET_HIGH),
                dinnerPMLim1 = (int) PreferenceUtils.getPreference(myContext, "SLEEP_TARGET_LOW", ThresholdDefaults.SLEEP_TARGET_LOW),
                dinnerPMLim2 = (int) PreferenceUtils.getPreference(myContext, "SLEEP_TARGET_HIGH", ThresholdDefaults.SLEEP_TARGET_HIGH);
        float
                breakfastBeforeLim1mo = (float) PreferenceUtils.getPreference(myContext, "AC_TARGET_LOW2", ThresholdDefaults.AC_TARGET_LOW2),
                breakfastBeforeLim2mo = (float) PreferenceUtils.getPreference(myContext, "AC_TARGET_HIGH2", ThresholdDefaults.AC_TARGET_HIGH2),
                breakfastAfterLim1mo = (float) PreferenceUtils.getPreference(myContext, "PC_TARGET_LOW2", ThresholdDefaults.PC_TARGET_LOW2),
                breakfastAfterLim2mo = (float) PreferenceUtils.getPreference(myContext, "PC_TARGET_HIGH2", ThresholdDefaults.PC_TARGET_HIGH2),
                dinnerAMLim1mo = (float) PreferenceUtils.getPreference(myContext, "NIGHT_TARGET_LOW2", ThresholdDefaults.NIGHT_TARGET_LOW2),
                dinnerAMLim2mo = (float) PreferenceUtils.getPreference(myContext, "NIGHT_TARGET_HIGH2", ThresholdDefaults.NIGHT_TARGET_HIGH2),
                dinnerPMLim1mo = (float) PreferenceUtils.getPreference(myContext, "SLEEP_TARGET_LOW2", ThresholdDefaults.SLEEP_TARGET_LOW2),
                dinnerPMLim2mo = (float) PreferenceUtils.getPreference(myContext, "SLEEP_TARGET_HIGH2", ThresholdDefaults.SLEEP_TARGET_HIGH2);
        LabUnit glucoseUnit = LabUnit.mgdL;
        // Any stored value other than "0" selects mmol/L.
        if (!"0".equals(String.valueOf(PreferenceUtils.getPreference(myContext, "GLUCOSE_UNIT", "")))) {
            glucoseUnit = LabUnit.mmolL;
        }
        boolean useMmolL = glucoseUnit == LabUnit.mmolL;


        // The per-slot sums hold raw mg/dL values. They are divided by each bucket's total count
        // after the loop.
        double brkBfrAvg = 0, brkAftAvg = 0, dnrAMAvg = 0, dnrPMAvg = 0, sumAvg = 0, avgValue = 0;

        GlucoseStats summaryEntry = new GlucoseStats();
        GlucoseStats breakfastBeforeEntry = new GlucoseStats();
        GlucoseStats breakfastAfterEntry = new GlucoseStats();
        GlucoseStats dinnerAMEntry = new GlucoseStats();
        GlucoseStats dinnerPMEntry = new GlucoseStats();

        int mealTimeId, index;
        for (Record r : records) {
            // BgReading and ValueRecord expose getType separately, so the record is cast by its
            // runtime class. The later BgReading casts rely on only BG records being built as
            // BgReading in loadReadings.
            MeasureType measureType = (r instanceof BgReading) ? ((BgReading) r).getMeasureType() : ((ValueRecord) r).getMeasureType();
            if (measureType != MeasureType.BG) {
                continue;
            }
            // Readings outside 20–600 mg/dL are left out of every bucket and out of the overall
            // sum.
            if (((BgReading) r).getValue() < 20 || ((BgReading) r).getValue() > 600) {
                continue;
            }
            Measurement measurement = lookup.findRecord(r.getId(), demoMode);
            if (measurement == null) {
                continue;
            }
            mealTimeId = measurement.getMeasureSlot();
            // A meal-time id of 0 means none was stored, so the slot is worked out from the
            // measurement.
            if (mealTimeId == 0) {
                mealTimeId = MealTimeCalculator.getTimeSlot(measurement, myContext).getSlotId();
            }
            // The slot is converted to an offset from BeforeBreakfast. Offsets 0/2/4 are pre-meal,
            // 1/3/5 post-meal, 6 night and 7 sleep. Any other offset skips the reading without
            // counting it.
            index = mealTimeId - DailyTimeSlot.BeforeBreakfast.getSlotId();

            GlucoseStats entry;
            double lim1mg;
            double lim1mo,lim2mo;
            double lim2mg;
            float value = (float) ((BgReading) r).getValue();
            // The mmol/L copy is used for extremes and classification when useMmolL is set; the
            // averages stay in mg/dL.
            float valueMmol = (float) MealTimeCalculator.toGlucoseMmol(value);

            switch (index) {
                case 0:
                case 2:
                case 4: // pre-meal
                    entry = breakfastBeforeEntry;
                    avgValue = brkBfrAvg;
                    brkBfrAvg = avgValue + ((BgReading) r).getValue();
                    lim1mg = breakfastBeforeLim1;
                    lim2mg = breakfastBeforeLim2;
                    lim1mo = breakfastBeforeLim1mo;
                    lim2mo=  breakfastBeforeLim2mo;
                    break;
                case 1:
                case 3:
                case 5: // after meal
                    entry = breakfastAfterEntry;
                    avgValue = brkAftAvg;
                    brkAftAvg = avgValue + ((BgReading) r).getValue();
                    lim1mg = breakfastAfterLim1;
                    lim2mg = breakfastAfterLim2;
                    lim1mo = breakfastAfterLim1mo;
                    lim2mo=  breakfastAfterLim2mo;
                    break;
                case 6: // night
                    entry = dinnerAMEntry;
                    avgValue = dnrAMAvg;
                    dnrAMAvg = avgValue + ((BgReading) r).getValue();
                    lim1mg = dinnerAMLim1;
                    lim2mg = dinnerAMLim2;
                    lim1mo = dinnerAMLim1mo;
                    lim2mo=  dinnerAMLim2mo;
                    break;
                case 7: // sleep
                    entry = dinnerPMEntry;
                    avgValue = dnrPMAvg;
                    dnrPMAvg = avgValue + ((BgReading) r).getValue();
                    lim1mg = dinnerPMLim1;
                    lim2mg = dinnerPMLim2;
                    lim1mo = dinnerPMLim1mo;
                    lim2mo=  dinnerPMLim2mo;
                    break;
                default:
                    continue;
            }

            sumAvg += ((BgReading) r).getValue();
            accumulateGlucose(lim1mg, lim2mg, value , lim1mo,lim2mo, valueMmol,useMmolL, entry);
        }

        // Aggregate totals from the four meal-slot buckets
        int total = (int) (breakfastBeforeEntry.getTotalCount() + breakfastAfterEntry.getTotalCount()
                + dinnerAMEntry.getTotalCount() + dinnerPMEntry.getTotalCount());
        // The summary counts are the sum of the four slot buckets, so readings from skipped slots
        // are not included.
        int lows = (int) (breakfastBeforeEntry.getLowCount() + breakfastAfterEntry.getLowCount()
                + dinnerAMEntry.getLowCount() + dinnerPMEntry.getLowCount());
        int normals = (int) (breakfastBeforeEntry.getNormalCount() + breakfastAfterEntry.getNormalCount()
                + dinnerAMEntry.getNormalCount() + dinnerPMEntry.getNormalCount());
        int highs = (int) (breakfastBeforeEntry.getHighCount() + breakfastAfterEntry.getHighCount()
                + dinnerAMEntry.getHighCount() + dinnerPMEntry.getHighCount());

        summaryEntry.setTotalCount(total);
        summaryEntry.setLowCount(lows);
        summaryEntry.setNormalCount(normals);
        summaryEntry.setHighCount(highs);

        double avg;
        // Averages are rounded to one decimal. An empty bucket reports 0 instead of dividing by
        // zero.
        avg = (breakfastBeforeEntry.getTotalCount() > 0)
                ? divideRounded(brkBfrAvg, breakfastBeforeEntry.getTotalCount(), 1) : 0;
        breakfastBeforeEntry.setAverage(avg);

        avg = (breakfastAfterEntry.getTotalCount() > 0)
                ? divideRounded(brkAftAvg, breakfastAfterEntry.getTotalCount(), 1) : 0;
        breakfastAfterEntry.setAverage(avg);

        avg = (dinnerAMEntry.getTotalCount() > 0)
                ? divideRounded(dnrAMAvg, dinnerAMEntry.getTotalCount(), 1) : 0;
        dinnerAMEntry.setAverage(avg);

        avg = (dinnerPMEntry.getTotalCount() > 0)
                ? divideRounded(dnrPMAvg, dinnerPMEntry.getTotalCount(), 1) : 0;
        dinnerPMEntry.setAverage(avg);

        // The overall average divides sumAvg by the bucketed total.
        summaryEntry.setAverage((total > 0)
                ? divideRounded(sumAvg, total, 1) : 0);

        HashMap<MeasureSlot, GlucoseStats> summary = new HashMap<>();
        summary.put(MeasureSlot.AC, breakfastBeforeEntry);
        summary.put(MeasureSlot.PC, breakfastAfterEntry);
        summary.put(MeasureSlot.AM, dinnerAMEntry);
        summary.put(MeasureSlot.PM, dinnerPMEntry);
        summary.put(MeasureSlot.ALL, summaryEntry);

        return summary;
    }

    /**
     * Aggregates non-glucose measures (HB, CHOL, UA, KT, LACTATE, etc.) into per-type
     * statistics keyed by {@link MeasureType}.
     *
     * <p>Each type is filtered, averaged (rounded to 1 decimal), and range-classified
     * against user-configured thresholds. Glucose (BG) records are skipped here and
     * handled separately by {@link #getGlucoseStats}.</p>
     *
     * @param from             Start of the date range (inclusive).
     * @param to               End of the date range (inclusive).
     * @param myContext        Android context for reading preferences.
     * @param demoMode         Flag passed to the record queries; also enables the in-memory cache.
     * @return Map of {@link MeasureType} to {@link GlucoseStats}, or {@code null} if no data.
     */
    public HashMap<MeasureType, GlucoseStats> getMeasureStats(Date from, Date to, Context myContext, boolean demoMode) {
        // Non-glucose types share one pass. Each case filters the value, adds it to that type's
        // sum, and sets whichever limits the type has.
        List<Record> records = loadReadings(from, to, demoMode);
        if (records.size() == 0)
            return null;

        GlucoseStats hctEntry = new GlucoseStats();
        GlucoseStats ktEntry  = new GlucoseStats();
        GlucoseStats hbEntry  = new GlucoseStats();
        GlucoseStats lacEntry = new GlucoseStats();
        GlucoseStats uaEntry  = new GlucoseStats();
        GlucoseStats cholEntry = new GlucoseStats();

        double hctAvg = 0, ktAvg = 0, lacAvg = 0, hbAvg = 0, uaAvg = 0, cholAvg = 0;

        for (Record r : records) {
            if (r instanceof BgReading)
                continue;
            ValueRecord v = (ValueRecord) r;
            double avgVal = 0, lim1 = -1, lim2 = -1;
            double value = v.getValue();
            GlucoseStats entry;

            switch (v.getMeasureType()) {
                case KT:
                    // KT is classified on its converted value
                    value = MealTimeCalculator.convertKetone(v.getValue());
                    if (value < 0.1 || value > 8) continue;
                    entry = ktEntry;
                    avgVal = ktAvg;
                    ktAvg = avgVal + value;
                    lim2 = (float) PreferenceUtils.getPreference(myContext, "KT_HIGH", ThresholdDefaults.KT_HIGH);
                    break;
                case HEMATOCRIT:
                    if (v.getValue() < 0 || v.getValue() > 70 || v.getStatus() == MeasureStatus.Invalid)
                        continue;
                    entry = hctEntry;
                    // Hematocrit keeps its own min/max with 0 as the empty marker. Its limits stay
                    // -1, so accumulateRange counts every kept value as normal.
                    if (hctEntry.getMin() == 0) {
                        hctEntry.setMax(v.getValue());
                        hctEntry.setMin(v.getValue());
                    } else {
                        if (v.getValue() > hctEntry.getMax())
                            hctEntry.setMax(v.getValue());
                        else if (v.getValue() < hctEntry.getMin())
                            hctEntry.setMin(v.getValue());
                    }
                    avgVal = hctAvg;
                    hctAvg = avgVal + v.getValue();
                    break;
                case HB:
                    // Readings outside the accepted range for each type are dropped before they
                    // reach the sums or counts.
                    if (v.getValue() < 6.8 || v.getValue() > 24.0)
                        continue;
                    if (!(v.getValue() > 0)) continue;
                    entry = hbEntry;
                    avgVal = hbAvg;
                    hbAvg = avgVal + v.getValue();
                    lim1 = (float) PreferenceUtils.getPreference(myContext, "HB_LOW", ThresholdDefaults.HB_LOW);
                    lim2 = (float) PreferenceUtils.getPreference(myContext, "HB_HIGH", ThresholdDefaults.HB_HIGH);
                    break;
                case CHOL:
                    if (v.getValue() < 100 || v.getValue() > 500)
                        continue;
                    if (!(v.getValue() > 0)) continue;
                    entry = cholEntry;
                    avgVal = cholAvg;
                    cholAvg = avgVal + v.getValue();
                    // CHOL_HIGH is stored as an int, so it is unboxed as int before widening.
                    lim2 = (float) (int) PreferenceUtils.getPreference(myContext, "CHOL_HIGH", ThresholdDefaults.CHOL_HIGH);
                    break;
                case LACTATE:
                    if (!(v.getValue() > 0)) continue;
                    entry = lacEntry;
                    avgVal = lacAvg;
                    lacAvg = avgVal + v.getValue();
                    lim2 = (float) PreferenceUtils.getPreference(myContext, "LACTATE_HIGH", ThresholdDefaults.LACTATE_HIGH);
                    break;
                case UA:
                    if (v.getValue() < 3 || v.getValue() > 20)
                        continue;
                    if (!(v.getValue() > 0)) continue;
                    entry = uaEntry;
                    avgVal = uaAvg;
                    uaAvg = avgVal + v.getValue();
                    lim2 = (float) PreferenceUtils.getPreference(myContext, "UA_HIGH", ThresholdDefaults.UA_HIGH);
                    break;
                default:
                    continue;
            }

            accumulateRange(lim1, lim2, value, entry);
        }

        // Each average is rounded to one decimal, and 0 is used for types with no kept readings.
        hctEntry.setAverage(hctEntry.getTotalCount() > 0 ? divideRounded(hctAvg, hctEntry.getTotalCount(), 1) : 0);
        ktEntry.setAverage(ktEntry.getTotalCount() > 0 ? divideRounded(ktAvg, ktEntry.getTotalCount(), 1) : 0);
        hbEntry.setAverage(hbEntry.getTotalCount() > 0 ? divideRounded(hbAvg, hbEntry.getTotalCount(), 1) : 0);
        lacEntry.setAverage(lacEntry.getTotalCount() > 0 ? divideRounded(lacAvg, lacEntry.getTotalCount(), 1) : 0);
        uaEntry.setAverage(uaEntry.getTotalCount() > 0 ? divideRounded(uaAvg, uaEntry.getTotalCount(), 1) : 0);
        cholEntry.setAverage(cholEntry.getTotalCount() > 0 ? divideRounded(cholAvg, cholEntry.getTotalCount(), 1) : 0);

        HashMap<MeasureType, GlucoseStats> stats = new HashMap<>();
        stats.put(MeasureType.HEMATOCRIT, hctEntry);
        stats.put(MeasureType.KT, ktEntry);
        stats.put(MeasureType.HB, hbEntry);
        stats.put(MeasureType.LACTATE, lacEntry);
        stats.put(MeasureType.UA, uaEntry);
        stats.put(MeasureType.CHOL, cholEntry);

        return stats;
    }

    /**
     * Loads readings for the given date range.
     *
     * <p>When {@code demoMode} is set, all readings are cached in memory on first
     * use and the cached readings within {@code [from, to]} are returned; if either bound
     * is null that path returns an empty list. Otherwise the readings are queried from the
     * database for the range and the raw records are kept in {@link #records}.</p>
     *
     * @param from             Start of the date range (inclusive). May be null.
     * @param to               End of the date range (inclusive). May be null.
     * @param demoMode         Flag passed to the record queries; also enables the in-memory cache.
     * @return List of {@link Record} entries within the date range.
     */
    public List<Record> loadReadings(Date from, Date to, boolean demoMode) {
        // An empty string stands for a missing bound. In the cached path a missing bound means no
        // cached record is returned.
        String startStr = "", endStr = "";
        if (from == null) {
        } else {
            startStr = DateFormatUtils.formatRangeStart(from);
        }
        if (to == null) {
        } else {
            endStr = DateFormatUtils.formatRangeEnd(to);
        }
        // The cache is filled once, with no date bounds, and stays until getInstance clears it.
        if (readings.size() == 0 && demoMode) {
            List<Measurement> richRecords = query.queryByRange("",
                    "", "", demoMode, true);

            List<Record> list = new ArrayList<>();
            for (Measurement rec : richRecords) {
                if (rec.getType() == MeasureType.BG.getCode()) {

                    BgReading r = new BgReading();
                    r.setId(rec.getId());
                    r.setDate(new Date(rec.getMeasureTime()));
                    r.setNote(rec.getNote());

                    r.setMeasureType(MealTimeCalculator.toMeterType(rec.getType()));
                    // BG values are stored in mg/dL, so later range filters and averages work in
                    // one unit.
                    r.setValue(rec.getValue1());
                    r.setSecondaryValue(rec.getValue2());

                    list.add(r);
                } else {
                    ValueRecord r = new ValueRecord();
                    r.setId(rec.getId());
                    r.setDate(new Date(rec.getMeasureTime()));

                    r.setMeasureType(MealTimeCalculator.toMeterType(rec.getType()));
                    r.setValue(rec.getValue1());
                    r.setValue8(rec.getRawValue8());
                    r.setNote(rec.getNote());

                    r.setStatus(rec.getStatus());

                    list.add(r);
                }
            }
            readings = list;
        }

        // With the cache off, or when it is still empty after loading, the range is queried
        // directly and the raw rows are kept for getRecord.
        if (readings.size() == 0 || !demoMode) {
            List<Measurement> records = query.queryByRange("",
                    startStr, endStr, demoMode, true);

            List<Record> list = new ArrayList<>();
            for (Measurement rec : records) {
                if (rec.getType() == MeasureType.BG.getCode()) {

                    BgReading r = new BgReading();
                    r.setId(rec.getId());
                    r.setDate(new Date(rec.getMeasureTime()));
                    r.setNote(rec.getNote());

                    r.setMeasureType(MealTimeCalculator.toMeterType(rec.getType()));
                    r.setValue(rec.getValue1());
                    r.setSecondaryValue(rec.getValue2());

                    list.add(r);
                } else {
                    ValueRecord r = new ValueRecord();
                    r.setId(rec.getId());
                    r.setDate(new Date(rec.getMeasureTime()));

                    r.setMeasureType(MealTimeCalculator.toMeterType(rec.getType()));
                    r.setValue(rec.getValue1());
                    r.setValue8(rec.getRawValue8());
                    r.setNote(rec.getNote());

                    r.setStatus(rec.getStatus());

                    list.add(r);
                }
            }
            ReadingStatistics.records = records;
            return list;
        } else {
            List<Record> inRange = new ArrayList<>();
            for (Record r : readings) {
                // Only cached records with from <= time <= to are returned; both bounds are
                // inclusive.
                if (startStr.isEmpty() || endStr.isEmpty())
                    continue;
                long t1 = from.getTime(), t2 = to.getTime(), t3 = r.getDate().getTime();
                if (r.getDate().getTime() < from.getTime() || r.getDate().getTime() > to.getTime())
                    continue;
                inRange.add(r);
            }

            inRange.size();

            return inRange;
        }
    }

    /**
     * Aggregates blood ketone (KT) measurements into a single summary entry.
     *
     * <p>Only converted values within [0.1, 8.0] are counted; values above the
     * {@code KT_HIGH} threshold are counted as high, the rest as normal.</p>
     *
     * @param from             Start of the date range (inclusive).
     * @param to               End of the date range (inclusive).
     * @param myContext        Android context for reading preferences.
     * @param demoMode         Flag passed to the record queries; also enables the in-memory cache.
     * @return Map of {@link MeasureSlot} to {@link GlucoseStats} (contains only ALL),
     *         or {@code null} if no data.
     */
    public HashMap<MeasureSlot, GlucoseStats> getKtStats(Date from, Date to, Context myContext, boolean demoMode) {
        List<Record> records = loadReadings(from, to, demoMode);
        if (records.size() == 0)
            return null;

        // One KT threshold is read per call and applied to every reading.
        float high = (float) PreferenceUtils.getPreference(myContext, "KT_HIGH", ThresholdDefaults.KT_HIGH);

        double avgKt = 0, avgAll = 0;
        GlucoseStats allEntry = new GlucoseStats();

        for (Record r : records) {
            MeasureType measureType = (r instanceof BgReading) ? ((BgReading) r).getMeasureType() : ((ValueRecord) r).getMeasureType();
            if (measureType != MeasureType.KT)
                continue;

            GlucoseStats entry;
            ValueRecord v = (ValueRecord) r;
            double mmolValue = MealTimeCalculator.convertKetone(v.getValue());
            // Same [0.1, 8.0] window as getMeasureStats, so both methods count the same ketone
            // readings.
            if (mmolValue > 8.0 || mmolValue < 0.1f) continue;

            avgKt += MealTimeCalculator.convertKetone(v.getValue());
            r.getDate().getTime();
            entry = allEntry;
            accumulateKt(high, MealTimeCalculator.convertKetone(((ValueRecord) r).getValue()), entry);
            avgAll += 1;
        }

        int highs = (int) allEntry.getHighCount();
        // avgAll goes up once for each reading passed to accumulateKt, so it equals the total that
        // accumulateKt already counted.
        allEntry.setTotalCount(avgAll);
        allEntry.setHighCount(highs);
        allEntry.setAverage(avgAll > 0 ? divideRounded(avgKt, avgAll, 1) : 0);

        HashMap<MeasureSlot, GlucoseStats> stats = new HashMap<>();
        stats.put(MeasureSlot.ALL, allEntry);

        return stats;
    }

    /**
     * Finds a single measurement record by its id.
     *
     * <p>Checks the in-memory {@link #records} list first when readings are cached and
     * {@code demoMode} is set; otherwise, or if not found there, falls back to
     * the repository lookup.</p>
     *
     * @param id               The record ID to look up.
     * @param demoMode         Flag passed to the record lookup; also enables the in-memory cache.
     * @return The matching {@link Measurement}, or {@code null} if not found.
     */
    public Measurement getRecord(int id, boolean demoMode) {
        // The cached raw records are searched only while the reading cache is filled and
        // demoMode is set. Otherwise, or on a miss, the repository is asked.
        if (readings.size() == 0 || !demoMode) {
        } else {
            for (Measurement rec : records) {
                if (rec.getId() != id) {
                    continue;
                } else
                    return rec;
            }
        }
        return lookup.findRecord(id, demoMode);
    }

}
