/*
 * Carries the call counts and the matched name for one number as plain settable values; the counts
 * read 0 and the name reads null until set.
 */
package app.model;

/**
 * Recent call counts for a number, and a customer name that matches it.
 */
public class CallStats {
    /**
     * Nothing here keeps connectedCalls at or below totalCalls, or recentCalls within totalCalls.
     */
    private int connectedCalls;
    private int totalCalls;
    private int recentCalls;
    private String matchedName;

    public int getConnectedCalls() {
        return connectedCalls;
    }

    public void setConnectedCalls(int connectedCalls) {
        this.connectedCalls = connectedCalls;
    }

    public int getTotalCalls() {
        return totalCalls;
    }

    public void setTotalCalls(int totalCalls) {
        this.totalCalls = totalCalls;
    }

    public int getRecentCalls() {
        return recentCalls;
    }

    public void setRecentCalls(int recentCalls) {
        this.recentCalls = recentCalls;
    }

    public String getMatchedName() {
        return matchedName;
    }

    public void setMatchedName(String matchedName) {
        this.matchedName = matchedName;
    }
}
