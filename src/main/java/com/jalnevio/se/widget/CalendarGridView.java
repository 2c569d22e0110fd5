/*
 * Fixes the column count at seven in its code constructor, so each row of cells is one week.
 */
package com.jalnevio.se.widget;

import android.content.Context;
import android.widget.GridView;

/**
 * One month of the reminder calendar: seven day columns.
 */
public class CalendarGridView extends GridView {
    public CalendarGridView(Context context) {
        super(context);
        setNumColumns(7);
    }
}
