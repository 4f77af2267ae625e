/*
 * Plays the file of one adapter row when the row is clicked, looking up its path by the position
 * captured at bind time and logging any exception instead of letting it propagate.
 */
package app.trim.list;

import android.view.View;

import app.util.MediaUtils;

public class PlayClickListener implements View.OnClickListener {

    public final FileListAdapter adapter;
    public final int position;

    public PlayClickListener(FileListAdapter adp, int pos) {
        adapter = adp;
        position = pos;
    }

    @Override
    public void onClick(View v) {
        try {
            String my_path = this.adapter.getPath(position);
            MediaUtils.openAudioFile(this.adapter.context, my_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
