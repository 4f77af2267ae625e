/*
 * Sets the folder view to the filesystem root "/", passing null as the second argument of
 * setCurrentPath.
 */
package app.video.listeners;

import android.view.View;

import com.mp.videoplayer.video.widget.folderPath;

import java.io.File;

public class RootFolderClickListener implements View.OnClickListener {
	
	public final folderPath folder;
	
	public RootFolderClickListener(folderPath folder) {
		this.folder=folder;
	}

	@Override
	public void onClick(View v) {
        folder.setCurrentPath(new File("/"), null);
	}

}
