/*
 * A plain data holder for a reminder row plus display values from the linked phone and tag. Every
 * field is a String, read and written through matching getters and setters with no checks.
 */
package model;

/**
 * A follow-up reminder (appointment row) with the phone and tag shown beside it.
 */
public class Appointment {
    private String appointmentId;
    private String phoneId;
    /**
     * Together with phoneId, ties the reminder to one phone record on one track.
     */
    private String trackId;
    private String content;
    /**
     * Stored as formatted text, not as a date type; EditDaosTest fills it from
     * PhoneUtils.formatDateTime(Calendar).
     */
    private String noticeTime;
    private String eventId;
    /**
     * phoneNumber, cName, tagsName and tagsColor are display values; EditDaosTest reads the
     * customer name here after findDetailById, taken from the phone record and not set on the
     * appointment.
     */
    private String phoneNumber;
    private String cName;
    private String tagsName;
    private String tagsColor;

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNoticeTime() {
        return noticeTime;
    }

    public void setNoticeTime(String noticeTime) {
        this.noticeTime = noticeTime;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The accessors are spelled getCName and setCName, with a capital C, for the field cName.
     */
    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getTagsName() {
        return tagsName;
    }

    public void setTagsName(String tagsName) {
        this.tagsName = tagsName;
    }

    public String getTagsColor() {
        return tagsColor;
    }

    public void setTagsColor(String tagsColor) {
        this.tagsColor = tagsColor;
    }
}
