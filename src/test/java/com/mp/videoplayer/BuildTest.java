package com.mp.videoplayer;

import static org.junit.Assert.assertEquals;

import com.mp.videoplayer.video.widget.bigframe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Proves that the app's own classes run under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void zoomFrameStartsUnscaled() {
        bigframe frame = new bigframe(RuntimeEnvironment.getApplication());
        assertEquals(100, frame.getScalePercent());
    }
}
