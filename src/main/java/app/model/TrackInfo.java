/*
 * Holds one call list row as plain strings, filled through setters and read through getters. Every
 * field, the phone, call and willing totals included, is kept as text and is neither checked nor
 * parsed here, so callers must convert the counts and flags themselves.
 */
package app.model;

/**
 * A call list (track_list row).
 */
public class TrackInfo {
    /**
     * Key of the row. No equals or hashCode is defined, so two objects with the same id are still
     * different objects.
     */
    private String trackId;
    private String trackName;
    private String createDate;
    private String isDelete;
    private String phoneTotal;
    private String callTotal;
    private String willingTotal;
    private String isQuick;

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setIsDelete(String isDelete) {
        this.isDelete = isDelete;
    }

    public String getPhoneTotal() {
        return phoneTotal;
    }

    public void setPhoneTotal(String phoneTotal) {
        this.phoneTotal = phoneTotal;
    }

    public String getCallTotal() {
        return callTotal;
    }

    public void setCallTotal(String callTotal) {
        this.callTotal = callTotal;
    }

    public String getWillingTotal() {
        return willingTotal;
    }

    public void setWillingTotal(String willingTotal) {
        this.willingTotal = willingTotal;
    }

    public String getIsQuick() {
        return isQuick;
    }

    public void setIsQuick(String isQuick) {
        this.isQuick = isQuick;
    }
}
