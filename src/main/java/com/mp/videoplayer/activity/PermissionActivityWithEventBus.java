package com.mp.videoplayer.activity;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

import app.ui.common.AdsManager;

/**
 * Permission base that is also registered on the EventBus while it exists, and shows ads.
 */
public class PermissionActivityWithEventBus extends PermissionActivity {
    public AdsManager adsManager;

    public boolean checkPermissions() {
        return hasStoragePermission();
    }

    public void requestAppPermissions() {
        requestStoragePermission();
    }

    /** Runs when the activity finishes for good. */
    public void onAppTerminate() {
    }

    /** Runs on each resume to refresh the cast button and the ad. */
    public void refreshCast() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsManager = new AdsManager(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCast();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (isFinishing()) {
            onAppTerminate();
        }
        super.onDestroy();
    }
}
