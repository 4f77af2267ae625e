/*
 * Consumes the back key only while the owning folder fragment has an active action mode; otherwise
 * the key passes on.
 */
package app.clip.fragment;

import android.view.KeyEvent;
import android.view.View;

public final class BackKeyListener implements View.OnKeyListener {
    public final VideoFolderFragment owner;

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        VideoFolderFragment fragment = this.owner;
        // Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN, so only the press is claimed.
        return keyCode == 4 && event.getAction() == 0 && fragment.actionMode != null;
    }

    public BackKeyListener(VideoFolderFragment owner) {
        this.owner = owner;
    }
}
