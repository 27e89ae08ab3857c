/*
 * Tests AlarmReceiver against Robolectric's AlarmManager and power manager shadows and a real
 * DatabaseHelper. Alarms are stored through storeAlarm, so onReceive, which reloads by id, finds
 * them. Times come from at, which builds fixed December 2026 dates, so the expected ring times are
 * exact. tearDown clears the singletons, so the next test's fields get a helper for its own
 * application.
 */
package com.obbetra.mikualarm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.obbetra.mikualarm.TestSupport;
import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.model.Alarm;
import com.obbetra.mikualarm.ui.AlarmPopupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * JUnit builds a new instance for each test, so these fields are taken afresh every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(context);
    private final ShadowAlarmManager alarmManager =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so the seconds and milliseconds are 0 and only the
        // fields set next count.
        calendar.clear();
        // December 2026: the 14th is a Monday.
        calendar.set(2026, Calendar.DECEMBER, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private Alarm storeAlarm(int hour, int minute, int... days) {
        Alarm alarm = db.addAlarm();
        // Day 1 of the month is arbitrary, since only the hour and minute of the time count.
        alarm.setTime(at(1, hour, minute));
        alarm.setIsEnabled(true);
        for (int day : days) {
            alarm.setDay(day, true);
        }
        // Saved so that onReceive, which reads the alarm back from the database, sees the time,
        // days and enabled flag.
        db.updateAlarm(alarm);
        return alarm;
    }

    /**
     * Worked example for the weekday case: from Friday 18 at 8:00, Friday's 7:30 is past and
     * Saturday and Sunday are unchecked, so three days are added to reach Monday 21.
     */
    @Test
    public void nextTimeIsTheFirstCheckedDayAfterNow() {
        // Wednesday 16 December at 14:05:37; the 37 seconds check that the result lands on a whole
        // minute.
        long wednesday1405 = at(16, 14, 5) + 37 * 1000;
        // No checked day: the next such time, today or tomorrow.
        assertEquals(at(17, 7, 30), AlarmReceiver.getNextAlarmTime(storeAlarm(7, 30), wednesday1405));
        // 15:00 is still ahead today, so no day is added.
        assertEquals(at(16, 15, 0), AlarmReceiver.getNextAlarmTime(storeAlarm(15, 0), wednesday1405));
        // Weekdays, from a Friday after the time: Monday.
        assertEquals(at(21, 7, 30), AlarmReceiver.getNextAlarmTime(
                storeAlarm(7, 30, 1, 2, 3, 4, 5), at(18, 8, 0)));
        // Sunday only (day 7), and Wednesday itself once the time is past.
        assertEquals(at(20, 7, 30), AlarmReceiver.getNextAlarmTime(storeAlarm(7, 30, 7), wednesday1405));
        // Wednesday 16 is checked, but 7:30 has passed, so the answer is the next Wednesday, the
        // 23rd.
        assertEquals(at(23, 7, 30), AlarmReceiver.getNextAlarmTime(storeAlarm(7, 30, 3), wednesday1405));
    }

    @Test
    public void onlyEnabledAlarmsAreSetAndCancelRemovesThem() {
        // Stored enabled, then disabled only in memory; setReminderAlarm reads the flag from the
        // object, not from the database.
        Alarm alarm = storeAlarm(7, 30, 1);
        alarm.setIsEnabled(false);
        AlarmReceiver.setReminderAlarm(context, alarm);
        assertEquals(0, alarmManager.getScheduledAlarms().size());

        alarm.setIsEnabled(true);
        AlarmReceiver.setReminderAlarm(context, alarm);
        // Both sides use the current time, so the scheduled entry should be the one
        // getNextAlarmTime gives now.
        assertEquals(AlarmReceiver.getNextAlarmTime(alarm, System.currentTimeMillis()),
                alarmManager.getNextScheduledAlarm().triggerAtTime);
        // Cancelling builds an equal PendingIntent with the same request code, which removes the
        // scheduled entry.
        AlarmReceiver.cancelReminderAlarm(context, alarm);
        assertEquals(0, alarmManager.getScheduledAlarms().size());
    }

    /**
     * Returns the exact intent AlarmManager would deliver, then cancels the entry, so any alarm
     * scheduled afterwards can only come from onReceive.
     */
    private Intent takeReminderIntent(Alarm alarm) {
        AlarmReceiver.setReminderAlarm(context, alarm);
        Intent intent = shadowOf(alarmManager.getNextScheduledAlarm().operation).getSavedIntent();
        AlarmReceiver.cancelReminderAlarm(context, alarm);
        return intent;
    }

    @Test
    public void firingHoldsTheWakeLockStartsThePopupAndSetsTheNextTime() {
        Alarm alarm = storeAlarm(7, 30, 1, 2, 3, 4, 5);
        new AlarmReceiver().onReceive(context, takeReminderIntent(alarm));

        // The lock is still held, because the receiver leaves releasing it to the popup.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AlarmPopupActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Exactly one entry: the reminder cancelled in takeReminderIntent has been set again by
        // onReceive.
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        // A weekday alarm stays enabled after it rings.
        assertTrue(db.getAlarms().get(0).isEnabled());
    }

    @Test
    public void anAlarmWithNoCheckedDayRingsOnce() {
        Alarm alarm = storeAlarm(7, 30);
        new AlarmReceiver().onReceive(context, takeReminderIntent(alarm));

        // Nothing is scheduled, because onReceive disabled the alarm before setReminderAlarm
        // checked the flag.
        assertEquals(0, alarmManager.getScheduledAlarms().size());
        assertFalse(db.getAlarms().get(0).isEnabled());
    }

    @Test
    public void bootSetsEveryEnabledStoredAlarmAgain() {
        storeAlarm(7, 30, 1);
        storeAlarm(8, 0);
        Alarm disabled = storeAlarm(9, 0);
        disabled.setIsEnabled(false);
        db.updateAlarm(disabled);

        // Of the three stored alarms, only the two enabled ones are expected to be scheduled.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarmManager.getScheduledAlarms().size());
    }
}
