/*
 * Shows a full-screen alarm popup that turns the screen on and appears over the lock screen. It
 * plays a random clip from the YouTube ID list. It falls back to a random bundled raw video when
 * the player can't initialize, reports an error, or a periodic check finds nothing playing. Each
 * finished clip starts another, and the shared counter cntPlay closes the popup through
 * onBackPressed after ten plays. Music-stream volume is set at start either from the manual
 * preference or to 30% of max and then raised by a timer. releasePlayer cancels both timers,
 * restores the volume saved in onCreate and releases playback; it runs on back and in onDestroy.
 */
package com.obbetra.mikualarm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obbetra.mikualarm.R;
import com.obbetra.mikualarm.model.YoutubeId;
import com.obbetra.mikualarm.service.PushWakeLock;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmPopupActivity extends YouTubeBaseActivity {

    private VideoView videoView;

    YouTubePlayerView youtubeView;
    private YouTubePlayer player;
    private MediaController controller;
    private MyPlayerStateChangeListener myPlayerStateChangeListener;
    private List<YoutubeId> youtubeIds;
    AudioManager aManager;
    private Timer youtubePlayCheckTimer;
    private int cntPlay = 0;

    /**
     * oldVolume holds the music-stream volume read in onCreate, and releasePlayer puts it back.
     * volume is the level autoVolumeUpTask last set, and volumeInterval is its step size.
     */
    private int oldVolume = 10;
    private int volume = 10;
    private int volumeInterval = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // On 8.1 and newer, the activity methods turn the screen on and show over the lock screen.
        // Older versions get the same effect through window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // The ID list must be filled before initializeYoutubePlayer. Its success callback calls
        // playYoutube, which indexes youtubeIds.
        makeYoutubeIds();

        aManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Read before any volume change, so releasePlayer can restore the user's level.
        oldVolume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A window feature must be requested before setContentView adds content to the window.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.popup_activity);
        myPlayerStateChangeListener = new MyPlayerStateChangeListener();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        youtubeView = findViewById(R.id.youtubeView);

        videoView = findViewById(R.id.videoView);

        // The video view gets its controller and completion listener before the YouTube player
        // starts, because a failed initialization switches straight to playVideo.
        initializeVideoView();
        initializeYoutubePlayer();

        final int maxVolume = aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);


        // check manual setting flag
        // if auto volume up, 30% max volume setting.
        if (sp.getBoolean("manual_setting_pfr_key", false)) {
            // The preference is in tenths of max volume, default 6. With a max of 15 this gives
            // 15*6/10 = 9, since integer division rounds down.
            int manualVolume = maxVolume * sp.getInt("manual_volume_pfr_key", 6) / 10;
            aManager.setStreamVolume(AudioManager.STREAM_MUSIC, manualVolume, AudioManager.FLAG_SHOW_UI);
        } else {
            // Auto mode starts at three steps of a tenth of max. For example, max 15 gives step 1
            // and a start of 3. autoVolumeUpTask then adds a step every 30 s, starting after 30 s.
            volumeInterval = maxVolume / 10;
            volume = volumeInterval * 3;


            aManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);

            timer = new Timer();
            timer.schedule(autoVolumeUpTask, 30 * 1000, 30 * 1000);
        }

        youtubePlayCheckTimer = new Timer();
        // The playback check first runs after 10 s and then every 50 s.
        youtubePlayCheckTimer.schedule(youtubeCheckTask, 10 * 1000, 50 * 1000);

        try {
            // Any exception from releasing the lock is only printed, so the popup keeps running.
            PushWakeLock.releaseCpuLock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a bundled video finishes, playback goes back to YouTube, so the two sources can
     * alternate within the ten-play limit.
     */
    private void initializeVideoView() {
        controller = new MediaController(this);
        videoView.setMediaController(controller);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playYoutube();
            }
        });
    }

    /**
     * On a fresh player (not restored), the callback keeps the player and attaches the state
     * listener so a finished clip starts the next. It then starts the first clip. An
     * initialization failure falls back to a bundled video.
     */
    private void initializeYoutubePlayer() {
        youtubeView.initialize("YOUR_YOUTUBE_API_KEY",
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                        YouTubePlayer youTubePlayer, boolean wasRestored) {
                        if (!wasRestored) {

                            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

                            player = youTubePlayer;
                            player.setPlayerStateChangeListener(myPlayerStateChangeListener);
                            playYoutube();

                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult errorReason) {
                        Log.e("alarmpopup", "Youtube Player View initialization failed");
                        playVideo();
                    }
                });
    }

    private void playVideo() {

        // The counter is shared with playYoutube and post-incremented. The first 10 calls in total
        // pass, and the 11th calls onBackPressed and plays nothing more.
        if (cntPlay++ > 9) {
            onBackPressed();
            return;
        }

        // The two views are swapped only while the video view is hidden, so repeated calls leave
        // them as they are.
        if (videoView.getVisibility() == View.INVISIBLE) {
            youtubeView.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
        }

        setRequestedOrientation
                (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(params);

        Random rand = new Random();
        // Bundled videos always play in landscape. nextInt(5) returns 0 to 4, one value per named
        // case, each with equal chance.
        int videoNumber = rand.nextInt(5);
        Uri uri;
        switch (videoNumber) {
            case 0:
                uri = Uri.parse("android.resource://com.obbetra.mikualarm" + "/" + R.raw.begin_song);
                break;
            case 1:
                uri = Uri.parse("android.resource://com.obbetra.mikualarm" + "/" + R.raw.evil_blooming);
                break;
            case 2:
                uri = Uri.parse("android.resource://com.obbetra.mikualarm" + "/" + R.raw.rolling_girl);
                break;
            case 3:
                uri = Uri.parse("android.resource://com.obbetra.mikualarm" + "/" + R.raw.senbonzakura);
                break;
            case 4:
                uri = Uri.parse("android.resource://com.obbetra.mikualarm" + "/" + R.raw.viva_hysteria);
                break;
            default:
                uri = Uri.parse("android.resource://com.obbetra.mikualarms" + "/" + R.raw.viva_hysteria);
        }
        videoView.setVideoURI(uri);
        videoView.start();

    }

    /**
     * Shares the cntPlay limit with playVideo. Any exception here falls back to playVideo, which
     * also counts as a play. This covers the player still being null before initialization
     * finishes, and nextInt failing on an empty ID list.
     */
    private void playYoutube() {
        try {
            if (cntPlay++ > 9) {
                onBackPressed();
                return;
            }

            if (youtubeView.getVisibility() == View.INVISIBLE) {
                youtubeView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.INVISIBLE);
            }

            Random rand = new Random();
            int index = rand.nextInt(youtubeIds.size());

            // Each ID carries its own orientation, and makeYoutubeIds marks every entry as
            // landscape.
            if (youtubeIds.get(index).isLandscapeMode()) {
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation
                        (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            youtubeView.setLayoutParams(params);


            player.loadVideo(youtubeIds.get(index).getYoutubeId());
        } catch (Exception e) {
            playVideo();
        }
    }

    /**
     * Fills the list from the main_video_ids string array, with each entry marked landscape.
     */
    private void makeYoutubeIds() {
        youtubeIds = new ArrayList<YoutubeId>();
        PreferenceManager.getDefaultSharedPreferences(this);

        youtubeIds.addAll(arrayToYoutubeIds(getResources().getStringArray(R.array.main_video_ids), true));
        if (youtubeIds.size() == 0) {
            youtubeIds.addAll(arrayToYoutubeIds(getResources().getStringArray(R.array.main_video_ids), true));
        }
    }

    private List<YoutubeId> arrayToYoutubeIds(String[] youtubeIds, boolean landscapeMode) {
        List<YoutubeId> result = new ArrayList<>();
        for (String youtubeId : youtubeIds) {
            YoutubeId yid = new YoutubeId();
            yid.setYoutubeId(youtubeId);
            yid.setLandscapeMode(landscapeMode);
            result.add(yid);
        }
        return result;
    }

    /**
     * Cancels both timers so no task changes the volume or restarts playback afterwards. It then
     * restores oldVolume, stops the bundled video and releases the YouTube player. Setting player
     * to null also makes youtubeCheckTask treat YouTube as not playing.
     */
    private void releasePlayer() {
        if (timer != null )
            timer.cancel();

        if (youtubePlayCheckTimer != null)
            youtubePlayCheckTimer.cancel();

        aManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume,
                AudioManager.FLAG_SHOW_UI);
        videoView.stopPlayback();

        if (player != null)
            player.release();
        player = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A popup closed from recents or by the system, not by back, also stops its timers and
        // puts the volume back. After back, player is already null and nothing is released twice.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only below Android 7.0 is the bundled video paused here. On newer versions it keeps
        // playing while the activity is paused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            videoView.pause();
        }
    }

    /**
     * Releases playback before leaving and opens MainActivity with the showPicture extra set. This
     * is also reached when playVideo or playYoutube hits the play limit.
     */
    @Override
    public void onBackPressed() {
        releasePlayer();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("showPicture", true);
        startActivity(intent);
        super.onBackPressed();
    }


    /**
     * Records the last player event as text for the log. The end of a clip starts the next YouTube
     * clip, and an error switches to a bundled video.
     */
    private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
        String playerState = "UNINITIALIZED";

        @Override
        public void onLoading() {
            playerState = "LOADING";
            Log.i("youtubeSate", playerState);
        }

        @Override
        public void onLoaded(String s) {
            playerState = String.format("LOADED %s", s);
            Log.i("youtubeSate", playerState);
        }

        @Override
        public void onAdStarted() {
            playerState = "AD_STARTED";
            Log.i("youtubeSate", playerState);
        }

        @Override
        public void onVideoStarted() {
            playerState = "VIDEO_STARTED";
            Log.i("youtubeSate", playerState);
        }

        @Override
        public void onVideoEnded() {
            playerState = "VIDEO_ENDED";
            Log.i("youtubeSate", playerState);
            playYoutube();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            playVideo();
            playerState = "ERROR (" + reason + ")";
        }
    }

    private Timer timer;
    /**
     * Runs on the timer's thread every 30 s. If the stream volume still equals the last level set,
     * it raises the volume by one step and stops the timer once max is reached. If the user
     * changed the volume, it stops raising. Example: with max 15 and step 1, the volume goes from
     * 3 to 15 after 12 runs, about six minutes.
     */
    TimerTask autoVolumeUpTask = new TimerTask() {
        @Override
        public void run() {

            if (volume == aManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                volume = volume + volumeInterval;
                aManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
                int maxVolume = aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (volume >= maxVolume && timer != null) timer.cancel();
            } else if (timer != null) {
                timer.cancel();
            }
        }
    };

    /**
     * Created on the main thread along with the field initializers, so handleMessage runs
     * playVideo on the UI thread even when the message comes from the timer thread.
     */
    final Handler playVideoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            playVideo();
        }
    };

    /**
     * Runs on the timer thread. When neither the YouTube player (or its absence) nor the video
     * view is playing, it posts to playVideoHandler rather than touching views directly.
     * Exceptions are caught and printed, because an uncaught one would end the Timer's thread and
     * stop all later checks.
     */
    TimerTask youtubeCheckTask = new TimerTask() {
        @Override
        public void run() {
            try {
                if ((player == null || !player.isPlaying())
                        && !videoView.isPlaying()) {
                    Message msg = playVideoHandler.obtainMessage();
                    playVideoHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
