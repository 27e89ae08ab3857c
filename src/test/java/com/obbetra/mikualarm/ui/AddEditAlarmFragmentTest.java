/*
 * Drives the editor screen end to end in Robolectric. Each test opens AddEditAlarmActivity with a
 * parceled Alarm, clicks views and dialog buttons, and idles the main looper so posted work runs.
 * It then checks the database, the AlarmManager shadow, the latest toast and whether the activity
 * is finishing. Alarms are created through DatabaseHelper first, as MainActivity does; the last
 * test deletes the row beforehand to reach the failure paths.
 */
package com.obbetra.mikualarm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TimePicker;

import com.nex3z.togglebuttongroup.button.CircularToggle;
import com.obbetra.mikualarm.R;
import com.obbetra.mikualarm.TestSupport;
import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.model.Alarm;
import com.obbetra.mikualarm.service.AlarmReceiver;
import com.obbetra.mikualarm.service.LoadAlarmsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddEditAlarmFragmentTest {

    /**
     * Index 0 is a placeholder, so a day index 1 to 7 picks its own toggle, matching the alarm's
     * day array.
     */
    private static final int[] DAY_TOGGLES = {0, R.id.ctb_mon, R.id.ctb_tues, R.id.ctb_wed,
            R.id.ctb_thurs, R.id.ctb_fri, R.id.ctb_sat, R.id.ctb_sun};

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(context);
    private final ShadowAlarmManager alarmManager =
            shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private AddEditAlarmActivity openEditor(Alarm alarm) {
        Intent intent = new Intent(context, AddEditAlarmActivity.class)
                .putExtra(AddEditAlarmActivity.ALARM_EXTRA, alarm);
        // setup() brings the activity to resumed, so the fragment added in onCreate has its views.
        return Robolectric.buildActivity(AddEditAlarmActivity.class, intent).setup().get();
    }

    private static void click(AddEditAlarmActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs anything the click posted to the main looper, such as showing a dialog, before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isChecked(AddEditAlarmActivity activity, int day) {
        return ((CircularToggle) activity.findViewById(DAY_TOGGLES[day])).isChecked();
    }

    @Test
    public void saveStoresTheAlarmSetsItsReminderAndCloses() {
        AddEditAlarmActivity activity = openEditor(db.addAlarm());
        TimePicker picker = (TimePicker) activity.findViewById(R.id.edit_alarm_time_picker);
        picker.setHour(7);
        picker.setMinute(30);
        // The weekday preset is expected to check Monday to Friday and leave the weekend off.
        click(activity, R.id.ltb_weekday);
        ((EditText) activity.findViewById(R.id.et_memo)).setText("work");
        click(activity, R.id.btn_save);

        // The only stored row, the one opened in the editor.
        Alarm stored = db.getAlarms().get(0);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(stored.getTime());
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        assertEquals("work", stored.getLabel());
        assertTrue(stored.isEnabled());
        for (int day = 1; day <= 7; day++) {
            // Days 1 to 5 are checked and days 6 and 7 are not.
            assertEquals("day " + day, day <= 5, stored.getDay(day));
        }
        assertEquals("Update complete", ShadowToast.getTextOfLatestToast());

        Calendar ring = Calendar.getInstance();
        // Only the hour and minute are checked, since the ring date depends on when the test runs.
        ring.setTimeInMillis(alarmManager.getNextScheduledAlarm().triggerAtTime);
        assertEquals(7, ring.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, ring.get(Calendar.MINUTE));
        // Saving closes the editor.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presetsRewriteTheDayToggles() {
        AddEditAlarmActivity activity = openEditor(db.addAlarm());
        click(activity, R.id.ltb_everyday);
        for (int day = 1; day <= 7; day++) {
            assertTrue("everyday " + day, isChecked(activity, day));
        }
        // Weekend after everyday leaves only Saturday and Sunday checked, so a preset replaces the
        // toggles rather than adding to them.
        click(activity, R.id.ltb_weekend);
        for (int day = 1; day <= 7; day++) {
            assertEquals("weekend " + day, day >= 6, isChecked(activity, day));
        }
    }

    @Test
    public void deleteAsksFirstThenCancelsTheReminderRemovesTheAlarmAndReloadsTheList() {
        Alarm alarm = db.addAlarm();
        alarm.setIsEnabled(true);
        db.updateAlarm(alarm);
        // Scheduled here so the test can see the delete cancel it.
        AlarmReceiver.setReminderAlarm(context, alarm);
        AddEditAlarmActivity activity = openEditor(alarm);

        click(activity, R.id.btn_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog; the row, the reminder and the editor are
        // untouched.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, db.getAlarms().size());
        assertFalse(activity.isFinishing());

        // The second attempt confirms with the positive button.
        click(activity, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the row is gone, the reminder is cancelled, the toast is shown and a
        // list reload is started.
        assertEquals(0, db.getAlarms().size());
        assertEquals(0, alarmManager.getScheduledAlarms().size());
        assertEquals("Delete complete", ShadowToast.getTextOfLatestToast());
        assertEquals(LoadAlarmsService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAlarmNoLongerStoredFailsToSaveOrDelete() {
        Alarm alarm = db.addAlarm();
        // The editor gets an Alarm whose row is already gone, so updateAlarm and deleteAlarm both
        // return 0.
        db.deleteAlarm(alarm);

        AddEditAlarmActivity activity = openEditor(alarm);
        click(activity, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete failed", ShadowToast.getTextOfLatestToast());
        // A failed delete keeps the editor open.
        assertFalse(activity.isFinishing());

        click(activity, R.id.btn_save);
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());
        // The failed save does not store the alarm again.
        assertEquals(0, db.getAlarms().size());
    }
}
