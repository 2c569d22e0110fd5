/*
 * Immutable value read by CalendarHelper.insertEvent. Its fields are package-private, so only code
 * in this package reads them.
 */
package calendar;

/**
 * An event for the phone's calendar: title, description, location, start and end (ms), the
 * reminder's minutes before the start, and an optional repeat rule (RFC 5545 RRULE).
 */
public class CalendarEvent {
    final String title;
    final String description;
    final String location;
    final long start;
    final long end;
    final int reminderMinutes;
    /**
     * When set, insertEvent writes a duration from end − start instead of an end time. Null makes
     * a one-off event.
     */
    final String rRule;

    public CalendarEvent(String title, String description, String location, long start, long end,
                         int reminderMinutes, String rRule) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.start = start;
        this.end = end;
        this.reminderMinutes = reminderMinutes;
        this.rRule = rRule;
    }
}
