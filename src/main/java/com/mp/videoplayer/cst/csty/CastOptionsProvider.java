/*
 * Builds Cast framework settings with a four-action notification: notification options go into
 * media options, which go into the cast options returned to the framework. Both the notification
 * target and the expanded controller name ExpandedControlsActivity, and on the cast builder only
 * the receiver id and the media options are set.
 */
package com.mp.videoplayer.cst.csty;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.internal.cast.zzdb;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Order matters here, because the index array below picks entries of this list by
        // position.
        final List<String> buttonActions = Arrays.asList(
                "com.google.android.gms.cast.framework.action.REWIND",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.FORWARD",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"
        );
        // Positions 1 and 3 of buttonActions are toggle playback and stop casting, the two entries
        // this array names.
        final int[] compatButtonActionsIndices = new int[] {1, 3};
        final NotificationOptions.Builder builder = new NotificationOptions.Builder();
        builder.b(buttonActions, compatButtonActionsIndices);
        builder.a = ExpandedControlsActivity.class.getName();
        final NotificationOptions notificationOptions = builder.a();

        final CastMediaOptions.Builder builderM = new CastMediaOptions.Builder();
        builderM.c = notificationOptions;
        builderM.b = ExpandedControlsActivity.class.getName();
        final CastMediaOptions mediaOptions = builderM.a();

        final CastOptions.Builder builderC = new CastOptions.Builder();
        builderC.a = "YOUR_CAST_APP_ID";
        builderC.e = new zzdb<>(mediaOptions);
        return builderC.a();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here means no session providers beyond the framework's own.
        return null;
    }
}
