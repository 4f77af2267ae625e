/*
 * Opens the folder stored as the clicked view's tag, so that tag must be a File or the cast fails.
 */
package app.video.listeners;

import android.view.View;

import com.mp.videoplayer.video.widget.folderPath;

import java.io.File;

public class FolderItemClickListener implements View.OnClickListener {
	
	public final folderPath folder;
	
	public FolderItemClickListener(folderPath folder) {
		this.folder=folder;
	}


	@Override
	public void onClick(View v) {
		folder.setCurrentPath((File) v.getTag(), null); 
	}

}
