/*
 * Holds one medical_record row as mutable fields that other code fills and reads through plain
 * getters and setters. Nothing is derived except in getValue6 and getValue7, which truncate their
 * stored doubles to int. Two fields start non-zero, so a freshly built row is not blank. status
 * starts as Normal and extensionId starts as 1. Every other number starts at 0, and every string
 * starts as null until a setter runs.
 */
package data;

import measure.MeasureStatus;

/**
 * One row of the medical_record table. deviceId, operator and deviceSerial come from an import
 * and are not stored.
 */
public class Measurement {

    private int id;
    private int type;
    private long measureTime;
    /**
     * There is no value8 field. The status field carries what MeasureStatus stores in value_8.
     * Together with rawValue8, it accounts for that slot.
     */
    private double value1, value2, value3, value4, value5, value6, value7, value9;
    /**
     * These are separate fields, not copies of value6 and value7. getRawValue6 returns rawValue6
     * unchanged, even when setValue6 was given a different number.
     */
    private double rawValue6, rawValue7;
    private int rawValue8;
    /**
     * Defaults to Normal, so a row whose status is never set reports a valid reading rather than
     * null. It only becomes null if setStatus(null) is called.
     */
    private MeasureStatus status = MeasureStatus.Normal;
    private int measureSlot;
    private int meterProfileId;
    private String rawData;
    private int uploadState;
    private int recStatus2;
    private String dataSysId, gid, pid;
    private int isDemo;
    /**
     * Starts at 1, unlike the other int fields, which start at 0. A row built without
     * setExtensionId therefore reports extension 1.
     */
    private int extensionId = 1;
    private String note;
    private int type1;
    private int type2;
    private String deviceId, operator, deviceSerial;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** m_datetime, epoch milliseconds. */
    public long getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(long measureTime) {
        this.measureTime = measureTime;
    }

    public double getValue1() {
        return value1;
    }

    public void setValue1(double value1) {
        this.value1 = value1;
    }

    public double getValue2() {
        return value2;
    }

    public void setValue2(double value2) {
        this.value2 = value2;
    }

    public double getValue3() {
        return value3;
    }

    public void setValue3(double value3) {
        this.value3 = value3;
    }

    /** value_4: the test type code of a glucose reading (3 is a control test). */
    public double getValue4() {
        return value4;
    }

    public void setValue4(double value4) {
        this.value4 = value4;
    }

    public double getValue5() {
        return value5;
    }

    public void setValue5(double value5) {
        this.value5 = value5;
    }

    /** value_6 and value_7 hold test type codes (MealTimeCalculator.toTestType). */
    public int getValue6() {
        // The cast truncates toward zero: a stored 2.9 reads as 2 and -1.5 reads as -1. The field
        // keeps the fraction, so only the read loses it.
        return (int) value6;
    }

    public void setValue6(double value6) {
        this.value6 = value6;
    }

    /**
     * Truncated the same way as getValue6, while the double passed to setValue7 is kept whole.
     */
    public int getValue7() {
        return (int) value7;
    }

    public void setValue7(double value7) {
        this.value7 = value7;
    }

    public double getValue9() {
        return value9;
    }

    public double getRawValue6() {
        return rawValue6;
    }

    public void setRawValue6(double rawValue6) {
        this.rawValue6 = rawValue6;
    }

    public double getRawValue7() {
        return rawValue7;
    }

    public void setRawValue7(double rawValue7) {
        this.rawValue7 = rawValue7;
    }

    public int getRawValue8() {
        return rawValue8;
    }

    public void setRawValue8(int rawValue8) {
        this.rawValue8 = rawValue8;
    }

    public MeasureStatus getStatus() {
        return status;
    }

    public void setStatus(MeasureStatus status) {
        this.status = status;
    }

    /** DailyTimeSlot id; 0 when none was stored. */
    public int getMeasureSlot() {
        return measureSlot;
    }

    public void setMeasureSlot(int measureSlot) {
        this.measureSlot = measureSlot;
    }

    public int getMeterProfileId() {
        return meterProfileId;
    }

    public void setMeterProfileId(int meterProfileId) {
        this.meterProfileId = meterProfileId;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    /** rec_status: 1 uploaded, 2 edited after upload, otherwise not uploaded. */
    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public int getRecStatus2() {
        return recStatus2;
    }

    public void setRecStatus2(int recStatus2) {
        this.recStatus2 = recStatus2;
    }

    public String getDataSysId() {
        return dataSysId;
    }

    public void setDataSysId(String dataSysId) {
        this.dataSysId = dataSysId;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getIsDemo() {
        return isDemo;
    }

    public void setIsDemo(int isDemo) {
        this.isDemo = isDemo;
    }

    /**
     * Returns 1 for a row that never had setExtensionId called, because of the field's initial
     * value.
     */
    public int getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(int extensionId) {
        this.extensionId = extensionId;
    }

    /** The content column. */
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getType1() {
        return type1;
    }

    public void setType1(int type1) {
        this.type1 = type1;
    }

    public int getType2() {
        return type2;
    }

    public void setType2(int type2) {
        this.type2 = type2;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }
}
