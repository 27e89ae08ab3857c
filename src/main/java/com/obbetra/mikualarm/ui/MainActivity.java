/*
 * Main screen: a list of alarms filled by LoadAlarmsService, an add button, a settings button and
 * an optional picture. Each onResume starts a load, and the result comes back by local broadcast
 * to mAlarmsReceiver, which replaces the adapter's contents, so the list matches the database
 * whenever the screen returns. The receiver is registered in onCreate and removed in onDestroy, so
 * results also arrive while the activity is paused. Tapping a row or adding an alarm opens
 * AddEditAlarmActivity with that Alarm parceled into the intent.
 */
package com.obbetra.mikualarm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetra.mikualarm.R;
import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.data.PictureUrl;
import com.obbetra.mikualarm.model.Alarm;
import com.obbetra.mikualarm.service.LoadAlarmsService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

/**
 * Lists the stored alarms and opens them in the editor. Opened by AlarmPopupActivity with
 * showPicture, it also shows a random picture.
 */
public final class MainActivity extends AppCompatActivity {

    /**
     * Holds the Alarm objects last delivered by LoadAlarmsService; list positions index into it.
     */
    private ArrayAdapter<Alarm> mAdapter;
    /**
     * Target of showPicture, set from its worker thread through runOnUiThread.
     */
    private ImageView mPicture;

    // LoadAlarmsService hands the stored alarms over through this receiver.
    private final BroadcastReceiver mAlarmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<Alarm> alarms = intent.getParcelableArrayListExtra(LoadAlarmsService.ALARMS_EXTRA);
            // Cleared first, so a reload replaces the list instead of appending duplicates; addAll
            // then notifies the ListView.
            mAdapter.clear();
            mAdapter.addAll(alarms);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPicture = findViewById(R.id.picture);

        // Each row shows the alarm's time and memo.
        mAdapter = new ArrayAdapter<Alarm>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the two-line row and fills text1 with the
                // alarm's toString, which the next lines overwrite.
                View row = super.getView(position, convertView, parent);
                // text1 shows only the hour and minute, in the device's 12- or 24-hour format;
                // text2 shows the memo, which may be empty.
                Alarm alarm = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(
                        DateFormat.getTimeFormat(getContext()).format(new Date(alarm.getTime())));
                ((TextView) row.findViewById(android.R.id.text2)).setText(alarm.getLabel());
                return row;
            }
        };
        ListView alarmList = findViewById(R.id.alarm_list);
        alarmList.setAdapter(mAdapter);
        alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Alarm as last loaded is passed to the editor without being read again.
                openEditor(mAdapter.getItem(position));
            }
        });

        findViewById(R.id.btn_add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inserts the row at once, on the main thread, so the editor always works on a
                // stored alarm with an id; that alarm stays off unless it is saved.
                openEditor(DatabaseHelper.getInstance(MainActivity.this).addAlarm());
            }
        });

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // Registered before the first onResume starts a load, so the first result is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAlarmsReceiver,
                new IntentFilter(LoadAlarmsService.ACTION_COMPLETE));

        // AlarmPopupActivity sets this extra when it opens this screen.
        if (getIntent().getBooleanExtra("showPicture", false)) {
            showPicture(new PictureUrl().getRandomPicUrl());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded each time the screen comes back, e.g. from the editor.
        LoadAlarmsService.launchLoadAlarmsService(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super, so no result reaches the adapter once the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAlarmsReceiver);
        super.onDestroy();
    }

    private void openEditor(Alarm alarm) {
        startActivity(new Intent(this, AddEditAlarmActivity.class)
                .putExtra(AddEditAlarmActivity.ALARM_EXTRA, alarm));
    }

    /** Fetches and decodes the picture (.jpg or .png) off the main thread; a failure is only logged. */
    private void showPicture(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The connect and read timeouts are 10 seconds each, so a stalled request ends
                    // in an IOException that is only logged.
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    InputStream in = connection.getInputStream();
                    try {
                        // decodeStream returns null for data it cannot decode, and a null bitmap
                        // then clears the image view.
                        final Bitmap picture = BitmapFactory.decodeStream(in);
                        // Views may only be changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPicture.setImageBitmap(picture);
                            }
                        });
                    } finally {
                        // Closed whether or not decoding succeeded.
                        in.close();
                    }
                } catch (IOException e) {
                    Log.e("picture", "Could not load " + url, e);
                }
            }
        }).start();
    }
}
