/*
 * Copies a time between epoch milliseconds and a TimePicker. By SDK level, it picks the hour and
 * minute accessors added in API 23 or the older getCurrent and setCurrent pair.
 */
package com.obbetra.mikualarm.util;

import android.os.Build;
import android.widget.TimePicker;

import java.util.Calendar;

/** TimePicker access on every SDK level: getHour and setHour only exist from API 23. */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setTimePickerTime(TimePicker picker, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Hour (0 to 23) and minute in the default time zone; the date and seconds are dropped.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setHour(hour);
            picker.setMinute(minute);
        } else {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        }
    }

    public static int getTimePickerHour(TimePicker picker) {
        // getCurrentHour returns an Integer, which is unboxed here.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? picker.getHour() : picker.getCurrentHour();
    }

    public static int getTimePickerMinute(TimePicker picker) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? picker.getMinute() : picker.getCurrentMinute();
    }
}
