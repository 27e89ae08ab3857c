/*
 * Shows a scrolling list of YouTube video thumbnails, one row per id in the array given to the
 * constructor, and opens the tapped video in the standalone YouTube player. RecyclerView calls
 * onCreateViewHolder to inflate a row and wrap its thumbnail view in a VideoInfoHolder, then
 * onBindViewHolder to start that row's thumbnail load and attach its click handler.
 */
package com.obbetra.mikualarm.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbetra.mikualarm.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class YoutubeListAdapter extends RecyclerView.Adapter<YoutubeListAdapter
        .VideoInfoHolder> {

    /**
     * The same key goes to thumbnail initialization and to the player intent.
     */
    private static final String youtubeKey = "YOUR_YOUTUBE_API_KEY";
    String[] youtubeIds;
    Context ctx;


    /**
     * The context must be an Activity, because the click handler casts it to one.
     */
    public YoutubeListAdapter(Context ctx, String[] youtubeIds) {
        this.ctx = ctx;
        this.youtubeIds = youtubeIds;
    }

    @Override
    public VideoInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .video_setting_row, parent, false);
        return new VideoInfoHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoInfoHolder holder, final int position) {

        // Initialization completes through the listener; only on success is this row's video id
        // handed to the loader, and a failure is just logged, leaving the thumbnail blank.
        holder.youTubeThumbnailView.initialize(youtubeKey, new YouTubeThumbnailView.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader thumbnailLoader) {
                thumbnailLoader.setVideo(youtubeIds[position]);
            }

            @Override
            public void onInitializationFailure(YouTubeThumbnailView thumbnailView, YouTubeInitializationResult errorReason) {
                Log.i(":",errorReason.toString());
            }
        });

        holder.youTubeThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) ctx, youtubeKey, youtubeIds[position]);
                ctx.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Each array entry is one row, so an empty array shows an empty list.
        return youtubeIds.length;
    }

    public class VideoInfoHolder extends RecyclerView.ViewHolder {

        YouTubeThumbnailView youTubeThumbnailView;

        public VideoInfoHolder(View itemView) {
            super(itemView);

            // The row layout must hold a YouTubeThumbnailView with id youtube_thumbnail, or this
            // assignment fails.
            youTubeThumbnailView = itemView.findViewById(R.id.youtube_thumbnail);
        }
    }
}
