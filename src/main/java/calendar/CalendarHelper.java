/*
 * Adds an event with an alert reminder through the Calendar content provider, and removes events
 * by id. insertEvent looks up a calendar, writes the event, then writes a reminder pointing at the
 * new event's id, so the event row must exist first. Failures come back as negative return codes
 * instead of exceptions.
 */
package calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Writes reminders into the phone's calendar (needs the calendar permissions).
 */
public class CalendarHelper {

    /**
     * Adds the event with its reminder to the first calendar of the phone. Returns the event id,
     * -1 when the phone has no calendar, -2 when the event could not be written.
     */
    public static long insertEvent(Context context, CalendarEvent event) {
        long calendarId;
        // The query has no selection or sort order, so the calendar used is whichever row the
        // provider returns first, with no filter on account or access level. The cursor is closed
        // by try-with-resources.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return -1;
            }
            calendarId = cursor.getLong(0);
        } catch (Exception e) {
            // A SecurityException from a missing calendar permission also ends up here and is
            // reported as -1, the same as having no calendar.
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, event.title);
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
            values.put(CalendarContract.Events.DTSTART, event.start);
            // The calendar provider expects a repeating event to carry DURATION rather than DTEND,
            // so DTEND is only set for one-off events.
            if (event.rRule == null) {
                values.put(CalendarContract.Events.DTEND, event.end);
            }
            // Every event gets a time zone, here the device's current default.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            if (event.rRule != null) {
                values.put(CalendarContract.Events.RRULE, event.rRule);
                // The duration is written in seconds as an RFC 5545 value: start 9:00 and end 9:30
                // give 1 800 000 ms / 1000, written as P1800S.
                values.put(CalendarContract.Events.DURATION, "P" + ((event.end - event.start) / 1000) + "S");
            }
            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri == null) {
                return -2;
            }
            // parseId reads the new event's id from the last path segment of the returned URI.
            long eventId = ContentUris.parseId(uri);
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.MINUTES, event.reminderMinutes);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // The event id is returned whatever this insert gives back. Only an exception turns
            // the result into -2, and the event row has already been written by then.
            context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            return eventId;
        } catch (Exception e) {
            return -2;
        }
    }

    /** Removes the event from the phone's calendar. */
    public static void deleteEvent(Context context, long eventId) {
        try {
            // Deleting through the event's own URI removes only that row; an id that no longer
            // exists deletes nothing.
            context.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
        } catch (Exception e) {
            // the event is already gone, or the calendar can't be written
        }
    }
}
