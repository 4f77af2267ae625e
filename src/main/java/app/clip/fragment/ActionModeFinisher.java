/*
 * Ends a contextual action mode when a file operation reports it is done, through the onDone
 * callback.
 */
package app.clip.fragment;

import androidx.appcompat.view.ActionMode;

import app.video.library.VideoFileUtils;

public final class ActionModeFinisher implements VideoFileUtils.ActionCallback {
    public final ActionMode actionMode;

    @Override
    public final void onDone() {
        ActionMode mode = this.actionMode;
        // A null mode is allowed, and then nothing is finished.
        if (mode != null) {
            mode.finish();
        }
    }

    public ActionModeFinisher(ActionMode actionMode) {
        this.actionMode = actionMode;
    }
}
