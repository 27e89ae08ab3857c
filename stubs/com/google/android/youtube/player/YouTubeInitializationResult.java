// Stand-in for the YouTube Android Player API: why initializing a player or thumbnail view ended.
package com.google.android.youtube.player;

/**
 * Only SUCCESS and SERVICE_MISSING here, while the library's enum has more reasons such as
 * SERVICE_VERSION_UPDATE_REQUIRED; check, which only asks whether the YouTube app is installed,
 * has no public counterpart.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /** The player is a service of the YouTube app, so it works only where that app is installed. */
    static YouTubeInitializationResult check(android.content.Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return SUCCESS;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
