package data;

/**
 * A telehealth site: its name and its gateway URL.
 */
public class ChoiceItem {

    private final String label;
    private final String value;

    public ChoiceItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
