package meter;

/**
 * A meter profile row: model is device_type (e.g. "4183"), name is device_id (the meter's id) and
 * deviceId is device_mac, the key.
 */
public class MeterInfo {

    private int id;
    private String model;
    private String name;
    private String deviceId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
