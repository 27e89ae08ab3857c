// Stand-in for the YouTube Android Player API: the intent that plays one video full screen in
// the YouTube app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * createVideoIntent ignores its activity and developerKey, which the library's version carries
 * along to the YouTube app.
 */
public final class YouTubeStandalonePlayer {

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                .setPackage(YouTubeInitializationResult.YOUTUBE_PACKAGE);
    }
}
