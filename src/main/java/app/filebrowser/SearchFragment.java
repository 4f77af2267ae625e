/*
 * Shows audio search results in a list and routes taps on them. onCreate builds the adapter once
 * with no cursor. onViewCreated reads the query from the fragment arguments and starts a
 * SearchTask, cancelling any unfinished one first. The task queries the media store search URI off
 * the main thread, and on success the resulting cursor is swapped into the adapter. Tapping an
 * artist or album row asks the host activity to open a list, and tapping any other row plays that
 * row's id. Destroying the view or the fragment cancels a running search.
 */
package app.filebrowser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.QueryBrowserActivity;

import app.ui.library.SearchCursorAdapter;
import app.util.MediaUtils;

public class SearchFragment extends Fragment {

    /**
     * Created once in onCreate with no cursor. SearchTask fills it with results, and onDestroy
     * sets it to null, which is why later callers check for null.
     */
    public SearchCursorAdapter adapter;
    /**
     * Holds the most recently started search. onViewCreated replaces it, and cancelSearch nulls it
     * only when the task was still unfinished.
     */
    public SearchTask searchTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (adapter == null) {
            // Starts with a null cursor and empty column mappings, so the list stays empty until a
            // search task delivers a cursor.
            adapter = new SearchCursorAdapter(getContext(), null, new String[0], new int[0]);
            int color = MyApplication.accentColor;
            if (adapter.accentColor != color)
                adapter.accentColor = color;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgmnt_search, container, false);
        ListView listview = view.findViewById(R.id.listview);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Cursor c = adapter.getCursor();
                if (c == null) return;
                // moveToPosition with an out-of-range position leaves the cursor before the first
                // row or after the last, and the next check returns on that.
                c.moveToPosition(position);
                if(c.isBeforeFirst()|| c.isAfterLast()) return;

                // Each result row carries its kind in the MIME type column. The literal strings
                // "artist" and "album" open a list, and anything else is treated as a playable
                // song.
                String mimetype = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                if("artist".equals(mimetype))
                {
                    String artistname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    // Artist and album taps do nothing unless the host is a QueryBrowserActivity.
                    if (getActivity() instanceof QueryBrowserActivity)
                        ((QueryBrowserActivity)getActivity()).openList(artistname, 100);
                } else if ("album".equals(mimetype))
                {
                    String albumname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    if (getActivity() instanceof QueryBrowserActivity)
                        ((QueryBrowserActivity)getActivity()).openList(albumname, 101);
                } else {
                    if(position >= 0 && id >= 0) {
                        // The adapter's row id is used as the song id, and a one-element list is
                        // played from index 0.
                        long[] list = new long[]{id};
                        MediaUtils.playSongs(getContext(), list, 0, false);
                    }
                }

            }
        });
        if (null != adapter)
            listview.setAdapter(adapter);
        return view;

    }

    @Override
    public void onDestroy() {
        // The task is cancelled before the adapter is released. A late result then reaches
        // onCancelled, or finds adapter null in onPostExecute.
        cancelSearch();
        if (null != adapter)
            adapter.changeCursor(null);
        adapter = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelSearch();

        super.onDestroyView();
    }
    public final void cancelSearch() {
        // A finished task is left in the field. Only a pending or running task is cancelled and
        // cleared.
        AsyncTask task = searchTask;
        if (null != task && task.getStatus() != AsyncTask.Status.FINISHED)
        {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public void onViewCreated(final View view,  @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // The query is read from the arguments under the key "srchstrng". With no arguments,
            // no search runs.
            String searchString = args.getString("srchstrng");
            if (null != adapter) {
                AsyncTask task = searchTask;
                // An older unfinished search is cancelled first, so its cursor goes to onCancelled
                // and cannot replace the newer result.
                if (null != task && task.getStatus() != AsyncTask.Status.FINISHED)
                    searchTask.cancel(true);
                searchTask = new SearchTask(searchString);
                searchTask.execute();
            }
        }

    }

    public class SearchTask extends  AsyncTask
    {
        public final String query;

        public SearchTask(String q)
        {
            query = q;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        public Object doInBackground(Object... objects) {
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Media.TITLE,
                    "data1",
                    "data2"
            };
            Context context = getContext();
            Cursor c = null;
            try {
                String selectionstring = query;
                // A null query becomes empty. Uri.encode escapes the text as one path segment,
                // e.g. "a b/c" becomes "a%20b%2Fc".
                if (selectionstring == null) selectionstring = "";

                Uri uri = Uri.parse("content://media/external/audio/search/fancy/" + Uri.encode(selectionstring));
                // Any exception is printed, and the method returns null, which onPostExecute
                // passes to changeCursor.
                c = MediaUtils.safeQuery(context, uri, projection, null, null, null);
            } catch (Exception err)
            {
                err.printStackTrace();
            }

            return c;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);

            // A cancelled task's cursor is not handed to the adapter; onCancelled closes it.
            if (isCancelled()) return;
            if (null != adapter)
                adapter.changeCursor((Cursor) o);
        }

        @Override
        public void onCancelled(Object o) {
            // Closes the cursor that doInBackground produced, because it was never handed to the
            // adapter.
            if (o != null) ((Cursor) o).close();
        }
    }

}
