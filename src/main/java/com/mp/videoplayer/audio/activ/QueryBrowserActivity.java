/*
 * Serves two media-search intents. Play-from-search hands the intent to
 * MediaUtils.handleSearchIntent and closes at once without a layout. Any other intent shows the
 * query as the title and, on first creation only, a SearchFragment given the query under
 * "srchstrng". openList later swaps in a TrackDetailsFragment for a matching artist or album, on
 * the back stack.
 */
package com.mp.videoplayer.audio.activ;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mp.videoplayer.R;

import app.filebrowser.SearchFragment;
import app.filebrowser.TrackDetailsFragment;
import app.util.MediaUtils;

/**
 * Answers the media-search intents: MEDIA_SEARCH lists what matches the query (SearchFragment),
 * MEDIA_PLAY_FROM_SEARCH plays it at once.
 */
public class QueryBrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(intent.getAction())) {
            MediaUtils.handleSearchIntent(this, intent);
            finish();
            // Returns so no layout is built for an activity that is finishing.
            return;
        }
        setContentView(R.layout.acy_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String query = intent.getStringExtra(SearchManager.QUERY);
        setTitle(query);
        // After recreation the fragment manager restores the fragment, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("srchstrng", query);
            Fragment fragment = new SearchFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
        }
    }

    /** Opens the tracks of the artist (100) or album (101) of that name. */
    public void openList(String name, int type) {
        // Any type other than 100 is treated as an album.
        boolean artist = type == 100;
        // Looks up the artist or album row by exact name; safeQuery may return null, and then
        // nothing happens.
        Cursor c = MediaUtils.safeQuery(this, artist ? MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, (artist ? MediaStore.Audio.Artists.ARTIST : MediaStore.Audio.Albums.ALBUM) + "=?", new String[]{name}, null);
        if (c == null) return;
        if (c.moveToFirst()) {
            Bundle args = new Bundle();
            // The first match's _ID goes in as a string under "bucketname", with the type so the
            // fragment knows which table it came from.
            args.putString("bucketname", c.getString(0));
            args.putInt("type", type);
            Fragment fragment = new TrackDetailsFragment();
            fragment.setArguments(args);
            // On the back stack, so back returns to the search results.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).addToBackStack("detailfrag").commit();
        }
        // Closed whether or not a row matched.
        c.close();
    }
}
