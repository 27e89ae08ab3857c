/*
 * Robolectric tests of the alarm popup's two playback paths and its volume handling. Without the
 * YouTube app installed, the popup shows the bundled clip in its VideoView in landscape. It drops
 * the music stream to three tenths of its maximum and raises it one tenth per run of
 * autoVolumeUpTask. With the app installed, it shows the YouTube view and loads an id from
 * main_video_ids. Back, or the lifecycle ending by itself, puts back the volume found at start,
 * and each test ends by resetting the app's singletons.
 */
package com.obbetra.mikualarm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.view.View;
import android.widget.VideoView;

import com.obbetra.mikualarm.R;
import com.obbetra.mikualarm.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlarmPopupActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void withoutYoutubeABundledClipPlaysWhileTheVolumeRisesAndBackRestoresIt() {
        // Set before the popup is built, so 11 is the volume it saves and must put back; it
        // differs from the levels the popup sets, so the restore checks can tell them apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        // Integer tenth of the maximum: a maximum of 15 gives 1, so the popup is expected at 3 and
        // then at 4.
        int step = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10;
        AlarmPopupActivity popup = Robolectric.buildActivity(AlarmPopupActivity.class).setup().get();

        VideoView video = (VideoView) popup.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.youtubeView).getVisibility());
        assertTrue(shadowOf(video).getVideoURIString().startsWith("android.resource://com.obbetra.mikualarm/"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, popup.getRequestedOrientation());
        assertEquals(3 * step, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Run directly; one run adds exactly one step.
        popup.autoVolumeUpTask.run();
        assertEquals(4 * step, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        popup.onBackPressed();
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Back also hands over to the main screen with showPicture set, the flag that makes
        // MainActivity fetch a picture.
        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("showPicture", false));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void withTheYoutubeAppAVideoOfTheListLoads() {
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Registering a package under the YouTube app's name is enough for the player view's
        // initialization check to succeed.
        shadowOf(context.getPackageManager()).installPackage(youtube);
        AlarmPopupActivity popup = Robolectric.buildActivity(AlarmPopupActivity.class).setup().get();

        assertEquals(View.VISIBLE, popup.findViewById(R.id.youtubeView).getVisibility());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.videoView).getVisibility());
        String loaded = null;
        // The tag is spelled as the popup logs it; the last LOADED message wins, and if none was
        // logged, loaded stays null and the contains check fails with that null as its message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("youtubeSate")) {
            if (item.msg.startsWith("LOADED ")) {
                loaded = item.msg.substring("LOADED ".length());
            }
        }
        assertTrue(loaded, Arrays.asList(context.getResources().getStringArray(R.array.main_video_ids))
                .contains(loaded));

        // After the first pick, ten more; the eleventh leaves for the main screen once.
        VideoView video = (VideoView) popup.findViewById(R.id.videoView);
        for (int i = 0; i < 10; i++) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        assertTrue(popup.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(popup).getNextStartedActivity());
    }

    @Test
    public void leavingWithoutBackRestoresTheVolume() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        ActivityController<AlarmPopupActivity> popup = Robolectric.buildActivity(AlarmPopupActivity.class).setup();
        assertEquals(3 * (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        popup.pause().stop().destroy();
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
