/*
 * Carries one setting row between SettingsTable and its callers. All three value slots are kept
 * whatever the type, so a reader chooses the slot by getType.
 */
package data;

/**
 * A row of the setting table. Type 0 int (booleans as 1/0), 1 string, 2 float.
 */
public class Setting {

    private String key;
    private int type;
    private int intValue;
    private String stringValue;
    private float floatValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public boolean getBoolValue() {
        // Any non-zero intValue reads as true, so 2 and -1 are both true. The slot is read
        // regardless of the row's type.
        return intValue != 0;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(float floatValue) {
        this.floatValue = floatValue;
    }
}
