// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {
    /** No route is ever found, so the cast item stays hidden. */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(false);
        }
        return item;
    }
}
