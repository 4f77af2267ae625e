package com.mp.videoplayer.activity;

/**
 * Base of the screens that show an ad.
 */
public class AdActivity extends LanguageActivity {
}
