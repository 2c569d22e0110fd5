/*
 * Holds one call's values as plain properties that are set and read one at a time, with no checks
 * or conversion.
 */
package app.model;

/**
 * A call (track_calls row).
 */
public class CallRecord {
    /**
     * Ids are Strings, passed and compared as text; nothing here requires them to be non-null.
     */
    private String callId;
    private String phoneId;
    private String trackId;
    /**
     * Begin and end times are Strings, so their format is whatever the writer stored; nothing here
     * parses them.
     */
    private String callBegin;
    private String callEnd;
    /**
     * An int that reads 0 when never set, which cannot be told apart from a stored 0.
     */
    private int callLen;
    private String callStatus;
    private String recordPath;
    private String callLog;
    /**
     * callSim, type and sysCallId are ints too, and each reads 0 until set.
     */
    private int callSim;
    /**
     * Stored as given; any prefix handling is left to the code that reads it.
     */
    private String callPrefix;
    private int type;
    private int sysCallId;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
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

    public void setCallBegin(String callBegin) {
        this.callBegin = callBegin;
    }

    public String getCallEnd() {
        return callEnd;
    }

    public void setCallEnd(String callEnd) {
        this.callEnd = callEnd;
    }

    public int getCallLen() {
        return callLen;
    }

    public void setCallLen(int callLen) {
        this.callLen = callLen;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public String getCallLog() {
        return callLog;
    }

    public void setCallLog(String callLog) {
        this.callLog = callLog;
    }

    public int getCallSim() {
        return callSim;
    }

    public void setCallSim(int callSim) {
        this.callSim = callSim;
    }

    public String getCallPrefix() {
        return callPrefix;
    }

    public void setCallPrefix(String callPrefix) {
        this.callPrefix = callPrefix;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSysCallId() {
        return sysCallId;
    }

    public void setSysCallId(int sysCallId) {
        this.sysCallId = sysCallId;
    }
}
