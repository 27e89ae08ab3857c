/*
 * Shows the alarm editor by adding AddEditAlarmFragment to the content view, built from the Alarm
 * in the launching intent.
 */
package com.obbetra.mikualarm.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obbetra.mikualarm.model.Alarm;

/** Hosts AddEditAlarmFragment for the Alarm given under ALARM_EXTRA; the fragment finishes it. */
public final class AddEditAlarmActivity extends AppCompatActivity {

    public static final String ALARM_EXTRA = "alarm_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            // An unparceled copy, separate from the object the caller put into the intent.
            Alarm alarm = getIntent().getParcelableExtra(ALARM_EXTRA);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, AddEditAlarmFragment.newInstance(alarm))
                    .commit();
        }
    }
}
