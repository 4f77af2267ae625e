package com.mp.videoplayer.cst.csty;

import com.google.android.gms.cast.framework.media.ExpandedControllerActivity;

/**
 * The full-screen cast controls that the cast notification opens.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
