/*
 * Edits one alarm passed in through the fragment arguments. newInstance stores the Alarm as a
 * Parcelable, and onCreateView reads it back through getAlarm to fill the time picker, the memo
 * field and the seven day toggles. The quick-select group (every day, weekday, weekend) overwrites
 * the day toggles, and the user can still change them one by one afterwards. Save copies the
 * widget state back into the alarm, updates its database row, schedules it with AlarmReceiver and
 * closes the host activity. Delete asks for confirmation, cancels the schedule and removes the
 * row, and closes the activity only if exactly one row was removed.
 */
package com.obbetra.mikualarm.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obbetra.mikualarm.R;
import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.model.Alarm;
import com.obbetra.mikualarm.service.AlarmReceiver;
import com.obbetra.mikualarm.service.LoadAlarmsService;
import com.obbetra.mikualarm.util.ViewUtils;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.CircularToggle;
import com.nex3z.togglebuttongroup.button.LabelToggle;

import java.util.Calendar;

public final class AddEditAlarmFragment extends Fragment {

    private static final String ALARM_EXTRA_KEY = "alarm_extra";

    private TimePicker mTimePicker;

    // Toggle buttons
    private CircularToggle mMon;
    private CircularToggle mTues;
    private CircularToggle mWed;
    private CircularToggle mThurs;
    private CircularToggle mFri;
    private CircularToggle mSat;
    private CircularToggle mSun;

    private LabelToggle mEveryday;

    private LabelToggle mWeekday;
    private LabelToggle mWeekend;

    // Buttons
    private Button btnSave;
    private Button btnDelete;

    // Memo
    private EditText etMemo;


    private ScrollView scrollView;

    /**
     * Hosting code creates the fragment through this factory. getAlarm later returns whatever is
     * stored here, and onCreateView calls methods on it at once, so a null alarm makes the view
     * creation fail.
     */
    public static AddEditAlarmFragment newInstance(Alarm alarm) {

        Bundle args = new Bundle();
        args.putParcelable(ALARM_EXTRA_KEY, alarm);

        AddEditAlarmFragment fragment = new AddEditAlarmFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_edit_alarm, container, false);
        setHasOptionsMenu(true);


        // The stored alarm only seeds the widgets here. Nothing typed or toggled goes back into it
        // until save runs.
        final Alarm alarm = getAlarm();

        // Initialize TimePicker
        mTimePicker = view.findViewById(R.id.edit_alarm_time_picker);
        ViewUtils.setTimePickerTime(mTimePicker, alarm.getTime());


        scrollView = view.findViewById(R.id.scroll_view);



        btnSave = view.findViewById(R.id.btn_save);
        btnDelete = view.findViewById(R.id.btn_delete);


        etMemo = view.findViewById(R.id.et_memo);
        etMemo.setText(alarm.getLabel());
        // Only afterTextChanged acts: each edit to the memo scrolls the ScrollView to its bottom,
        // and the other two callbacks are empty.
        etMemo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete();
            }
        });

        // Initialize buttons
        mMon = view.findViewById(R.id.ctb_mon);
        mTues = view.findViewById(R.id.ctb_tues);
        mWed = view.findViewById(R.id.ctb_wed);
        mThurs = view.findViewById(R.id.ctb_thurs);
        mFri = view.findViewById(R.id.ctb_fri);
        mSat = view.findViewById(R.id.ctb_sat);
        mSun = view.findViewById(R.id.ctb_sun);


        mEveryday = view.findViewById(R.id.ltb_everyday);
        mWeekday = view.findViewById(R.id.ltb_weekday);
        mWeekend = view.findViewById(R.id.ltb_weekend);

        SingleSelectToggleGroup quickDaySelectButtons = view.findViewById(R.id.group_quick_select);
        // Checking a quick-select label sets all seven day toggles at once. Every day checks all
        // of them, weekday checks Monday to Friday and clears Saturday and Sunday, and weekend
        // does the reverse. Any other checkedId leaves the toggles as they are.
        quickDaySelectButtons.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                if (mEveryday.getId() == checkedId) {
                    mMon.setChecked(true);
                    mTues.setChecked(true);
                    mWed.setChecked(true);
                    mThurs.setChecked(true);
                    mFri.setChecked(true);
                    mSat.setChecked(true);
                    mSun.setChecked(true);
                } else if (mWeekday.getId() == checkedId) {
                    mMon.setChecked(true);
                    mTues.setChecked(true);
                    mWed.setChecked(true);
                    mThurs.setChecked(true);
                    mFri.setChecked(true);
                    mSat.setChecked(false);
                    mSun.setChecked(false);
                } else if (mWeekend.getId() == checkedId) {
                    mMon.setChecked(false);
                    mTues.setChecked(false);
                    mWed.setChecked(false);
                    mThurs.setChecked(false);
                    mFri.setChecked(false);
                    mSat.setChecked(true);
                    mSun.setChecked(true);
                }
            }
        });

        // This runs after all seven toggle fields have been looked up, because setDayCheckboxes
        // dereferences each of them.
        setDayCheckboxes(alarm);

        return view;
    }

    /**
     * Relies on the arguments set by newInstance. A fragment created without them gets null from
     * getArguments, and this call throws.
     */
    private Alarm getAlarm() {
        return getArguments().getParcelable(ALARM_EXTRA_KEY);
    }

    // Day indices: 1 = Monday ... 7 = Sunday
    private void setDayCheckboxes(Alarm alarm) {
        mMon.setChecked(alarm.getDay(1));
        mTues.setChecked(alarm.getDay(2));
        mWed.setChecked(alarm.getDay(3));
        mThurs.setChecked(alarm.getDay(4));
        mFri.setChecked(alarm.getDay(5));
        mSat.setChecked(alarm.getDay(6));
        mSun.setChecked(alarm.getDay(7));
    }

    private void save() {

        Alarm alarm = getAlarm();

        // Only hour and minute are taken from the picker. The date, seconds and milliseconds stay
        // those of the moment save runs.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, ViewUtils.getTimePickerMinute(mTimePicker));
        calendar.set(Calendar.HOUR_OF_DAY, ViewUtils.getTimePickerHour(mTimePicker));

        alarm.setTime(calendar.getTimeInMillis());
        // Saving always re-enables the alarm, even if it was switched off before editing.
        alarm.setIsEnabled(true);
        alarm.setLabel(etMemo.getText().toString());
        alarm.setDay(1, mMon.isChecked());
        alarm.setDay(2, mTues.isChecked());
        alarm.setDay(3, mWed.isChecked());
        alarm.setDay(4, mThurs.isChecked());
        alarm.setDay(5, mFri.isChecked());
        alarm.setDay(6, mSat.isChecked());
        alarm.setDay(7, mSun.isChecked());

        // The return value is treated as a row count. Exactly 1 shows the success message, and 0
        // or any other count shows the failure message.
        int updatedRows = DatabaseHelper.getInstance(getContext()).updateAlarm(alarm);

        int messageId = (updatedRows == 1) ? R.string.update_complete : R.string.update_failed;
        Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();

        // Start AlarmReceiver.
        AlarmReceiver.setReminderAlarm(getContext(), alarm);

        // The reminder is scheduled and the screen is closed whatever the update result was.
        getActivity().finish();
    }

    /**
     * The yes handler does all the work. No has a null listener, which only dismisses the dialog.
     * The schedule is cancelled before the row is deleted, so it stays cancelled even if the
     * deletion fails and the screen stays open.
     */
    private void delete() {
        final Alarm alarm = getAlarm();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DeleteAlarmDialogTheme);
        builder.setTitle(R.string.delete_dialog_title);
        builder.setMessage(R.string.delete_dialog_content);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel AlarmReceiver.
                AlarmReceiver.cancelReminderAlarm(getContext(), alarm);

                int rowsDeleted = DatabaseHelper.getInstance(getContext()).deleteAlarm(alarm);

                if (rowsDeleted == 1) {
                    Toast.makeText(getContext(), R.string.delete_complete, Toast.LENGTH_SHORT).show();
                    // After a successful delete, the alarm list is reloaded through
                    // LoadAlarmsService before the activity closes.
                    LoadAlarmsService.launchLoadAlarmsService(getContext());

                    getActivity().finish();
                } else {
                    Toast.makeText(getContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton(R.string.no, null);

        builder.show();
    }

}
