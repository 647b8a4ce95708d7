/*
 * Parses text of the form "yyyy-MM-dd HH:mm" into a Calendar in the default time zone. If parsing
 * fails, the exception is swallowed and a Calendar holding the current time is returned.
 */
package com.nortetra.app.android.GIPS.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateParser {

    public static Calendar parseDate(String dateString){
        Date date = null;
        Calendar cal = Calendar.getInstance();
        
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            date = sdf.parse(dateString);
            cal = Calendar.getInstance();
            cal.setTime(date);
        } catch (ParseException e) {
            e.getCause();
        }
        return cal;
    }

}
