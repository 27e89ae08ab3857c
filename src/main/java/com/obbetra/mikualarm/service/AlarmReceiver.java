/*
 * Schedules and fires alarms through AlarmManager. setReminderAlarm computes the next ring time
 * with getNextAlarmTime and registers an alarm-clock entry whose PendingIntent targets this
 * receiver and carries the alarm id. cancelReminderAlarm removes that entry by building an equal
 * PendingIntent. When the entry fires, onReceive takes a wake lock, starts the popup, reloads the
 * alarm by id and schedules it again; a one-time alarm is switched off first, so the scheduling
 * step skips it.
 */
package com.obbetra.mikualarm.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.model.Alarm;
import com.obbetra.mikualarm.ui.AlarmPopupActivity;

import java.util.Calendar;

/**
 * Sets each alarm's reminder in AlarmManager, and on its time wakes the phone, opens the popup
 * and sets the reminder again for the next time.
 */
public final class AlarmReceiver extends BroadcastReceiver {

    // Only the id travels in the PendingIntent: the system can't unparcel the app's own classes.
    private static final String ALARM_ID_EXTRA = "alarm_id_extra";

    @Override
    public void onReceive(Context context, Intent intent) {
        // AlarmPopupActivity releases the lock once it shows.
        PushWakeLock.acquireCpuWakeLock(context);
        context.startActivity(new Intent(context, AlarmPopupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // -1 when the extra is missing; then no stored alarm matches and nothing is scheduled
        // again.
        long id = intent.getLongExtra(ALARM_ID_EXTRA, -1);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Read fresh from the database rather than carried in the intent, so edits saved after
        // scheduling are used.
        for (Alarm alarm : db.getAlarms()) {
            if (alarm.getId() == id) {
                // An alarm with no checked day rings only once.
                if (!hasCheckedDay(alarm)) {
                    alarm.setIsEnabled(false);
                    db.updateAlarm(alarm);
                }
                // For a one-time alarm this returns at once, because the alarm was just disabled.
                setReminderAlarm(context, alarm);
            }
        }
    }

    public static void setReminderAlarm(Context context, Alarm alarm) {
        if (!alarm.isEnabled()) {
            return;
        }
        // Calling this again for an alarm that is already scheduled replaces the entry, since the
        // PendingIntent matches and FLAG_UPDATE_CURRENT is set.
        long time = getNextAlarmTime(alarm, System.currentTimeMillis());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmClockInfo has no show intent here; setAlarmClock fires at the exact time, even when
        // the device is idle.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), createPendingIntent(context, alarm));
    }

    public static void cancelReminderAlarm(Context context, Alarm alarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(createPendingIntent(context, alarm));
    }

    private static PendingIntent createPendingIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(ALARM_ID_EXTRA, alarm.getId());
        // One request code per alarm, so setting or cancelling one leaves the others alone.
        return PendingIntent.getBroadcast(context, (int) alarm.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The first moment after now at the alarm's hour and minute, on one of its checked days, or on
     * any day when none is checked.
     */
    static long getNextAlarmTime(Alarm alarm, long now) {
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(alarm.getTime());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(now);
        next.set(Calendar.HOUR_OF_DAY, alarmTime.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, alarmTime.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        boolean anyDay = !hasCheckedDay(alarm);
        // Worked example: an alarm at 7:30 with now Wednesday 14:05. Today's 7:30 is past, so one
        // day is added and Thursday 7:30 is returned when no day is checked. With only Sunday
        // checked, days keep being added until Sunday 7:30. The loop adds at most one day when no
        // day is checked and at most seven otherwise.
        while (next.getTimeInMillis() <= now || !(anyDay || alarm.getDay(getDayIndex(next)))) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis();
    }

    // Calendar counts Sunday = 1 ... Saturday = 7; the alarm counts Monday = 1 ... Sunday = 7.
    private static int getDayIndex(Calendar calendar) {
        // Worked example: Sunday is 1, giving 6 % 7 + 1 = 7; Monday is 2, giving 0 + 1 = 1;
        // Saturday is 7, giving 5 + 1 = 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    private static boolean hasCheckedDay(Alarm alarm) {
        // Slot 0 is skipped, so it never counts as a checked day.
        for (int day = 1; day <= 7; day++) {
            if (alarm.getDay(day)) {
                return true;
            }
        }
        return false;
    }
}
