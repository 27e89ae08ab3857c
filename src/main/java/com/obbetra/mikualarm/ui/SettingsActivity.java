/*
 * Edits two shared preferences that AlarmPopupActivity reads: a switch stored under
 * manual_setting_pfr_key and a seek bar level stored under manual_volume_pfr_key. Each is written
 * back with apply as soon as it changes. Below them, a RecyclerView lists the ids from the
 * main_video_ids string array through YoutubeListAdapter.
 */
package com.obbetra.mikualarm.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.obbetra.mikualarm.R;
import com.obbetra.mikualarm.adapter.YoutubeListAdapter;

/**
 * Sets the alarm volume that AlarmPopupActivity reads, and lists the alarm's videos. The level is
 * in tenths of the maximum volume.
 */
public final class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        Switch manualSwitch = findViewById(R.id.switch_manual_volume);
        // Set before the listener is attached, so restoring the saved state does not write it
        // back.
        manualSwitch.setChecked(sp.getBoolean("manual_setting_pfr_key", false));
        manualSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                sp.edit().putBoolean("manual_setting_pfr_key", isChecked).apply();
            }
        });

        SeekBar volumeBar = findViewById(R.id.seek_manual_volume);
        // 6 when nothing is saved, which is six tenths of the maximum on the class's scale.
        volumeBar.setProgress(sp.getInt("manual_volume_pfr_key", 6));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Written at every step while dragging, not only on release; apply saves
                // asynchronously, so the UI thread does not wait.
                sp.edit().putInt("manual_volume_pfr_key", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The adapter casts its context to Activity when a row is tapped.
        RecyclerView videoList = findViewById(R.id.video_list);
        videoList.setLayoutManager(new LinearLayoutManager(this));
        videoList.setAdapter(new YoutubeListAdapter(this, getResources().getStringArray(R.array.main_video_ids)));
    }
}
