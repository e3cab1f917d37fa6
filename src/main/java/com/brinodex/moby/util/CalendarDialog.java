/*
 * Opens a date picker preset to MainActivity's calendar and sends the chosen date back to
 * MainActivity.updateDate. formatDate turns a Date into a day-month-year string with two digits
 * for each part.
 */
package com.brinodex.moby.util;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.brinodex.moby.MainActivity;

import java.util.Calendar;
import java.util.Date;

public class CalendarDialog
{
    static final String TAG = CalendarDialog.class.getSimpleName();
    static DatePickerDialog.OnDateSetListener listener;
    
    public static void popup(final MainActivity mainActivity) {
        // The static listener is replaced on every popup, so it always reports to the activity
        // passed last; monthOfYear is zero-based as in Calendar.
        listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mainActivity.updateDate(year, monthOfYear, dayOfMonth);
            }
        };
        Calendar c = MainActivity.getCalendar();    
        
        DatePickerDialog dDialog = new DatePickerDialog(mainActivity, listener, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dDialog.show();
    }
    
    public static String formatDate(Date d) {
        String s = "";
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        String s1 = ""+c.get(Calendar.DAY_OF_MONTH);
        if (s1.length() == 1) s1 = "0" + s1;
        s += s1 + "-";
        s1 = ""+(c.get(Calendar.MONTH)+1);
        if (s1.length() == 1) s1 = "0" + s1;
        s += s1 + "-";
        // Only the last two year digits are kept; e.g. day 5, Calendar month 2 and year%100 of 7
        // give "05-03-07".
        s1 = ""+(c.get(Calendar.YEAR)%100);
        if (s1.length() == 1) s1 = "0" + s1;
        s += s1;
        return s;
    }
}
