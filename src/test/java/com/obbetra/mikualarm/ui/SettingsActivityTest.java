/*
 * Robolectric tests of the settings screen, opened from the main screen's settings button. A
 * manual volume of 8 makes the next popup set the music volume to eight tenths of the maximum. The
 * video list shows a row per id in main_video_ids, and a tap on a row starts that video in the
 * YouTube app.
 */
package com.obbetra.mikualarm.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.obbetra.mikualarm.R;
import com.obbetra.mikualarm.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void manualVolumeSetsTheNextPopupsVolume() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_settings).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // The settings screen is built from the very intent that main started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ((Switch) settings.findViewById(R.id.switch_manual_volume)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.seek_manual_volume)).setProgress(8);

        AlarmPopupActivity popup = Robolectric.buildActivity(AlarmPopupActivity.class).setup().get();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Multiplied before dividing: a maximum of 15 gives 15 * 8 / 10 = 12.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 8 / 10,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Back lets the popup restore the volume it found.
        popup.onBackPressed();
    }

    @Test
    public void theVideoListHasARowPerIdAndATapStartsThatVideo() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper lets the RecyclerView lay out its rows, so getChildAt(1) exists.
        shadowOf(Looper.getMainLooper()).idle();
        String[] ids = context.getResources().getStringArray(R.array.main_video_ids);
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.video_list);
        assertEquals(ids.length, list.getAdapter().getItemCount());

        list.getChildAt(1).performClick();
        // Only the data URI is compared, which carries the video id.
        Intent expected = YouTubeStandalonePlayer.createVideoIntent(settings, "", ids[1]);
        assertEquals(expected.getData(), shadowOf(settings).getNextStartedActivity().getData());
    }
}
