/*
 * Navigates to the typed path when the keyboard sends its Go action, or on a key-down of Enter or
 * D-pad center.
 */
package app.video.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mp.videoplayer.video.widget.folderPath;

public class PathEditorActionListener implements TextView.OnEditorActionListener {
	
	public final folderPath folder;
	
	public PathEditorActionListener(folderPath folder) {
		this.folder=folder;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && 
                (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || 
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
			// goToPath's result is returned as whether the action was consumed. Other actions and
			// key-up events return false and pass through.
			return folder.goToPath(v.getText().toString());
		}
		return false;
	}

}
