/*
 * A data holder for one blocked number: its id, the phone number and a free-text mark, all Strings
 * with plain getters and setters.
 */
package model;

/**
 * A black_list row.
 */
public class BlackListInfo {
    private String blackId;
    /**
     * Kept exactly as given; EditDaosTest stores "138-0000-0001" here, and existsByPhone still
     * finds it as "13800000001".
     */
    private String phoneNumber;
    private String mark;

    public String getBlackId() {
        return blackId;
    }

    public void setBlackId(String blackId) {
        this.blackId = blackId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }
}
