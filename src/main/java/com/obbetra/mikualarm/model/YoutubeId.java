/*
 * Plain holder for a video id string and a landscape flag; they start as null and false until set,
 * and nothing here checks the id.
 */
package com.obbetra.mikualarm.model;

/** A YouTube video id and whether the popup plays it in landscape. */
public class YoutubeId {

    private String youtubeId;
    private boolean landscapeMode;

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public boolean isLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(boolean landscapeMode) {
        this.landscapeMode = landscapeMode;
    }
}
