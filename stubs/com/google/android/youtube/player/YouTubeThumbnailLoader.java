// Stand-in for the YouTube Android Player API: loads a video's thumbnail into its view.
package com.google.android.youtube.player;

/**
 * Only setVideo here; the library's loader also has release and playlist paging.
 */
public interface YouTubeThumbnailLoader {
    void setVideo(String videoId);
}
