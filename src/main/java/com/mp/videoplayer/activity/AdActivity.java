package com.mp.videoplayer.activity;

import android.os.Bundle;

import app.ui.common.AdsManager;

/**
 * Base of the screens that show an ad.
 */
public class AdActivity extends LanguageActivity {
    public AdsManager adsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsManager = new AdsManager(this);
    }
}
