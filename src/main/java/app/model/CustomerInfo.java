/*
 * Holds a phone entry and the state of its last call as String properties only, including counts,
 * flags and dates, so any parsing or comparison is left to the code that reads them. Values are
 * set one at a time and read back unchanged; unset fields are null.
 */
package app.model;

/**
 * A phone of a track (track_phones row) with its last call.
 */
public class CustomerInfo {
    private String phoneId;
    private String trackId;
    /**
     * createDate and willingDate are text; nothing here fixes or checks their format.
     */
    private String createDate;
    private String phoneType;
    /**
     * Stored exactly as given, with no normalising, so two spellings of one number are two
     * different values.
     */
    private String phoneNumber;
    private String customerName;
    private String phoneLocProvince;
    private String phoneLocCity;
    private String phoneOper;
    /**
     * needCall and isCustomer are Strings rather than booleans, so a test must compare against the
     * exact text that was stored.
     */
    private String needCall;
    /**
     * tagsId and willingTagsId hold tag ids as text, the same type as TagInfo's tagsId.
     */
    private String tagsId;
    private String willingTagsId;
    /**
     * A count kept as a String; it must be parsed before any arithmetic, and it is null when
     * unset.
     */
    private String callTimes;
    /**
     * lastCallId and lastLogId are String ids, the same type as CallRecord's callId.
     */
    private String lastCallId;
    private String isCustomer;
    private String dataFrom;
    /**
     * callEnd and callStatus have the same names and String types as CallRecord's fields, but here
     * they are stored on the phone entry itself.
     */
    private String callEnd;
    private String callStatus;
    private String mark;
    /**
     * otherTags and otherTagsName are separate Strings, and setting one does not update the other.
     */
    private String otherTags;
    private String otherTagsName;
    private String willingDate;
    private String lastLogId;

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

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getPhoneLocProvince() {
        return phoneLocProvince;
    }

    public void setPhoneLocProvince(String phoneLocProvince) {
        this.phoneLocProvince = phoneLocProvince;
    }

    public String getPhoneLocCity() {
        return phoneLocCity;
    }

    public void setPhoneLocCity(String phoneLocCity) {
        this.phoneLocCity = phoneLocCity;
    }

    public void setPhoneOper(String phoneOper) {
        this.phoneOper = phoneOper;
    }

    public String getNeedCall() {
        return needCall;
    }

    public void setNeedCall(String needCall) {
        this.needCall = needCall;
    }

    public String getTagsId() {
        return tagsId;
    }

    public void setTagsId(String tagsId) {
        this.tagsId = tagsId;
    }

    public String getWillingTagsId() {
        return willingTagsId;
    }

    public void setWillingTagsId(String willingTagsId) {
        this.willingTagsId = willingTagsId;
    }

    public String getCallTimes() {
        return callTimes;
    }

    public void setCallTimes(String callTimes) {
        this.callTimes = callTimes;
    }

    public String getLastCallId() {
        return lastCallId;
    }

    public void setLastCallId(String lastCallId) {
        this.lastCallId = lastCallId;
    }

    public String getIsCustomer() {
        return isCustomer;
    }

    public void setIsCustomer(String isCustomer) {
        this.isCustomer = isCustomer;
    }

    public String getDataFrom() {
        return dataFrom;
    }

    public void setDataFrom(String dataFrom) {
        this.dataFrom = dataFrom;
    }

    public String getCallEnd() {
        return callEnd;
    }

    public void setCallEnd(String callEnd) {
        this.callEnd = callEnd;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getOtherTags() {
        return otherTags;
    }

    public void setOtherTags(String otherTags) {
        this.otherTags = otherTags;
    }

    public String getOtherTagsName() {
        return otherTagsName;
    }

    public void setOtherTagsName(String otherTagsName) {
        this.otherTagsName = otherTagsName;
    }

    public String getWillingDate() {
        return willingDate;
    }

    public void setWillingDate(String willingDate) {
        this.willingDate = willingDate;
    }

    public String getLastLogId() {
        return lastLogId;
    }

    public void setLastLogId(String lastLogId) {
        this.lastLogId = lastLogId;
    }
}
