package com.mp.videoplayer.video.activity;

import com.mp.videoplayer.activity.LanguageActivity;

/**
 * Declares nothing of its own; all behaviour comes from LanguageActivity.
 */
public class RecentVideos extends LanguageActivity {
}
