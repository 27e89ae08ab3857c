// Stand-in for the YouTube Android Player API: the view of a video's thumbnail. Initializing
// fails with SERVICE_MISSING without the YouTube app; with it, the loader takes the video id and
// keeps it as the view's content description, as no picture can be fetched here.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Answers initialize synchronously on the calling thread, where the library's view reports back
 * later once it reaches the YouTube service.
 */
public class YouTubeThumbnailView extends ImageView {

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        YouTubeInitializationResult result = YouTubeInitializationResult.check(getContext());
        if (result == YouTubeInitializationResult.SUCCESS) {
            listener.onInitializationSuccess(this, new YouTubeThumbnailLoader() {
                @Override
                public void setVideo(String videoId) {
                    // Puts the id in the content description and shows no picture, unlike the
                    // library's loader, which fetches the thumbnail and sets it as the image.
                    setContentDescription(videoId);
                }
            });
        } else {
            listener.onInitializationFailure(this, result);
        }
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason);
    }
}
