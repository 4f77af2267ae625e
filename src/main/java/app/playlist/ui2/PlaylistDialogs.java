/*
 * Builds the video-playlist dialogs: confirm delete, pick a playlist to add files to, create a
 * playlist with optional files, and rename. Every change goes straight through AppDatabase's video
 * playlist DAO from a click handler and ends by posting "vidplayslschnged" on the default
 * EventBus, which is how other code learns to refresh. Create and rename share the layout_edittext
 * view and a text watcher that keeps the OK button disabled until the typed name is non-empty and
 * unused. Picking the first row in showAddToPlaylist hands off to showCreatePlaylist with the same
 * paths.
 */
package app.playlist.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.data.playlist.VideoPlaylistDetailEntity;
import app.data.playlist.VideoPlaylistEntity;

import com.mp.videoplayer.R;
import com.mp.videoplayer.video.db.AppDatabase;
import com.mp.videoplayer.video.objct.MediaWrapper;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDialogs {

    /**
     * Asks before deleting one video playlist; the stored name is the dialog message, and the
     * delete runs only on the positive button.
     */
    public static void confirmDelete(Context context, long playlistId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_playlist);
        // The name is read once when the dialog is built, not when the delete is confirmed.
        builder.setMessage(AppDatabase.getDatabase(context).getVideoPlaylistDao().getPlaylistName(playlistId));
        builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppDatabase.getDatabase(context).getVideoPlaylistDao().deletePlaylist(playlistId);
                // Subscribers see only this string, and every video playlist change in this class
                // posts the same value.
                org.greenrobot.eventbus.EventBus.getDefault().post("vidplayslschnged");
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //NO OP
            }
        });
        builder.show();
    }


    /**
     * Lists a "new" row plus every existing video playlist and appends the given file paths to the
     * one picked; a null or empty path list shows nothing.
     */
    public static void showAddToPlaylist(Context context, ArrayList<String> paths){

        if(paths==null || paths.size()<1)
            return;

        // The click handler below captures this list, so its order must match the adapter rows
        // added next.
        final ArrayList<VideoPlaylistEntity> playlists = (ArrayList<VideoPlaylistEntity>) AppDatabase.getDatabase(context).getVideoPlaylistDao().getPlaylistsWithCount();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.playlist);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item);
        // Row 0 is always the "new playlist" entry, which shifts every existing playlist down by
        // one position.
        adapter.add(context.getString(R.string.new_));
        for (int i=0;i<playlists.size();i++) {
            adapter.add(playlists.get(i).name);
        }
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 opens the create dialog with the same paths; any other position maps
                // to playlists.get(which - 1), so tapping row 2 picks the second playlist.
                if(which==0){
                    //Create New Playlist
                    showCreatePlaylist(context,paths);
                }else{
                    //Add to existing playlist
                    final int mediaListLength = paths.size();
                    VideoPlaylistEntity selectedPlaylist = playlists.get(which-1);
                    long playlistId = selectedPlaylist.id;
                    VideoPlaylistDetailEntity[] trackEntries = new VideoPlaylistDetailEntity[mediaListLength];
                    // New entries go after the current highest sort order: with a max of 4 and
                    // three paths they get 5, 6 and 7, in the order of the paths list.
                    int trackOrder = AppDatabase.getDatabase(context).getVideoPlaylistDao().getMaxTrackOrder(playlistId);
                    int offset = trackOrder + 1;
                    for (int i = 0; i < mediaListLength; i++){
                        String path = paths.get(i);
                        // The entity takes the playlist id as an int.
                        VideoPlaylistDetailEntity trackEntity = new VideoPlaylistDetailEntity((int)playlistId, path,
                                offset++);
                        trackEntries[i] = trackEntity;
                    }
                    // All entries go in with one insert call after the array is filled.
                    AppDatabase.getDatabase(context).getVideoPlaylistDao().insertTrackEntries(trackEntries);

                    // The message is formatted with the number of paths added.
                    Toast.makeText(context,String.format(context.getString(R.string.file_ad_plylst), mediaListLength),Toast.LENGTH_SHORT).show();

                    org.greenrobot.eventbus.EventBus.getDefault().post("vidplayslschnged");
                }

            }


        });


        builder.show();

    }

    /**
     * Shows a name prompt and creates a video playlist with the next playlist sort order. When
     * paths are given, it fills the playlist with them; null or empty paths create an empty
     * playlist.
     */
    public static void showCreatePlaylist(Context context,ArrayList<String> paths){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.new_));

        // Using the system inflater service works with any Context, unlike showRename.
        LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alertDialogView = factory.inflate(R.layout.layout_edittext, null);
        EditText playlist_name = alertDialogView.findViewById(R.id.playlist_name);
        builder.setView(alertDialogView);

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read at click time, so it is whatever the watcher last allowed.
                String playlist_name_txt = playlist_name.getText().toString();

                // New playlists go after the existing ones: a current maximum order of 3 gives the
                // new playlist order 4.
                int playlistOrder = AppDatabase.getDatabase(context).getVideoPlaylistDao().getMaxPlaylistOrder();
                playlistOrder++;
                VideoPlaylistEntity newPlaylistEntity = new VideoPlaylistEntity(playlist_name_txt,playlistOrder);
                // The insert returns one row id per entity passed, so element 0 is the id of the
                // playlist just created, and the track entries below reference it.
                long playlistId = AppDatabase.getDatabase(context).getVideoPlaylistDao().insertPlaylists(newPlaylistEntity)[0];

                if(paths!=null && paths.size()>0){

                    final int mediaListLength = paths.size();
                    VideoPlaylistDetailEntity[] trackEntries = new VideoPlaylistDetailEntity[mediaListLength];
                    // For a playlist created a moment ago there are no entries yet, and numbering
                    // starts one past whatever the DAO returns.
                    int trackOrder = AppDatabase.getDatabase(context).getVideoPlaylistDao().getMaxTrackOrder(playlistId);
                    int offset = trackOrder + 1;
                    for (int i = 0; i < mediaListLength; i++){
                        String path = paths.get(i);
                        VideoPlaylistDetailEntity trackEntity = new VideoPlaylistDetailEntity((int)playlistId, path,
                                offset++);
                        trackEntries[i] = trackEntity;
                    }
                    AppDatabase.getDatabase(context).getVideoPlaylistDao().insertTrackEntries(trackEntries);

                    Toast.makeText(context,String.format(context.getString(R.string.file_ad_plylst), mediaListLength),Toast.LENGTH_SHORT).show();

                }

                // Posted even when no paths were added, since the playlist itself is new.
                org.greenrobot.eventbus.EventBus.getDefault().post("vidplayslschnged");
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //NOP
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog creates its buttons only when shown, so OK can be disabled only after
        // show(). Starting disabled stops an empty name from being saved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Same check as PlaylistNameWatcher but against the video playlist DAO: empty or
        // already-used names disable OK, and a duplicate also shows a toast.
        playlist_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //NOP
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String name_txt = charSequence.toString();
                if (name_txt.equals(null) || name_txt.equals("")) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    try {
                        boolean exists = AppDatabase.getDatabase(context).getVideoPlaylistDao().countByName(name_txt)!=0;
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!exists);
                        if (exists)
                            Toast.makeText(context, R.string.already_avail, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // A failed lookup is only printed, leaving OK as the previous keystroke
                        // set it.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //NO OP
            }



        });
    }

    /**
     * Collects the entries of all given playlists in the DAO's order and wraps each stored path in
     * a MediaWrapper; no dialog is opened.
     */
    public static ArrayList<MediaWrapper> getMediaForPlaylists(Context context, long[] playlistIds) {
        List<VideoPlaylistDetailEntity> entries = AppDatabase.getDatabase(context).getVideoPlaylistDao().getDetailsByPlaylistIds(playlistIds);
        ArrayList<MediaWrapper> mediaList = new ArrayList<>();
        for (VideoPlaylistDetailEntity entry :
                entries) {
            // A path stored in two of the playlists becomes two separate items.
            mediaList.add(new MediaWrapper(entry.videoPath));
        }
        return mediaList;
    }

    /**
     * Prompts for a new name for one video playlist, prefilled with its current name; the rename
     * runs only on the positive button.
     */
    public static void showRename(Context context, long playlistId, String playlistName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename);

        // The cast needs an Activity context; any other Context throws ClassCastException here.
        final View alertDialogView = ((Activity)context).getLayoutInflater().inflate(R.layout.layout_edittext, null);
        EditText playlist_name = alertDialogView.findViewById(R.id.playlist_name);
        builder.setView(alertDialogView);
        builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlist_name_txt = playlist_name.getText().toString();
                AppDatabase.getDatabase(context).getVideoPlaylistDao().renamePlaylist(playlistId,playlist_name_txt);
                org.greenrobot.eventbus.EventBus.getDefault().post("vidplayslschnged");
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The prefill happens before the watcher is attached, so it triggers no check, and OK
        // stays disabled until the user edits the text.
        playlist_name.setText(playlistName);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        playlist_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //NOP
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String name_txt = charSequence.toString();
                if (name_txt.equals(null) || name_txt.equals("")) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    try {
                        // Typing the current name back also counts as existing, so OK stays
                        // disabled; unlike the create dialog, no toast is shown.
                        boolean exists = AppDatabase.getDatabase(context).getVideoPlaylistDao().countByName(name_txt)!=0;
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!exists);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //NO OP
            }
        });
    }
}
