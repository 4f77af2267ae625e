/*
 * Supplies Cast framework settings for audio playback by chaining three builders: notification
 * options feed media options, and those are wrapped into the cast options that getCastOptions
 * returns. The notification points back to MainActivity while the media options name
 * ExpandedControlsActivity. The receiver id is read from a string resource, so a valid Context is
 * required. Each call builds new objects; nothing is kept between calls.
 */
package com.mp.videoplayer.cst;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.internal.cast.zzdb;
import com.mp.videoplayer.R;
import com.mp.videoplayer.activity.MainActivity;
import com.mp.videoplayer.cst.csty.ExpandedControlsActivity;

import java.util.Arrays;
import java.util.List;

public class CstOptionsProviderAudio implements OptionsProvider {

    private List<String> createButtonActions() {
        return Arrays.asList(
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"
        );
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        // Only two actions are offered, toggle playback and stop casting, and the index values 0
        // and 1 passed with them on the next line match this list's two positions.
        final List<String> buttonActions = createButtonActions();
        final NotificationOptions.Builder builder = new NotificationOptions.Builder();
        builder.b(buttonActions, new int[] {0, 1});
        builder.a = MainActivity.class.getName();

        final NotificationOptions notificationOptions = builder.a();

        final CastMediaOptions.Builder builderM = new CastMediaOptions.Builder();
        builderM.c = notificationOptions;
        builderM.b = ExpandedControlsActivity.class.getName();

        final CastMediaOptions castMediaOptions = builderM.a();

        final CastOptions.Builder builderC = new CastOptions.Builder();
        builderC.d = true;
        builderC.f = true;
        builderC.e = new zzdb<>(castMediaOptions);
        builderC.a = context.getString(R.string.cast_id_styled);

        return builderC.a();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here means no session providers beyond the framework's own.
        return null;
    }
}
