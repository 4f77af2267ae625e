/*
 * Reloads the folder view by navigating again to whatever path is currently typed in its edit
 * field.
 */
package app.video.listeners;

import android.view.View;

import com.mp.videoplayer.video.widget.folderPath;

public class PathRefreshClickListener implements View.OnClickListener {
	
	public final folderPath folder;
	
	public PathRefreshClickListener(folderPath folder) {
		this.folder=folder;
	}

	@Override
	public void onClick(View v) {
		folder.goToPath(folder.editText.getText().toString());
	}

}
