/*
 * Holds one pick-list value as four String properties with no checks; charId is kept as text, so
 * matching it to a field is left to the caller.
 */
package app.model;

/**
 * A pick-list value of a custom field (dbcase_values row).
 */
public class CharValueItem {
    private String valueId;
    private String trackId;
    private String charId;
    private String valueName;

    public String getValueId() {
        return valueId;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getCharId() {
        return charId;
    }

    public void setCharId(String charId) {
        this.charId = charId;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }
}
