/*
 * Backs a search results list that mixes tracks, albums, artists and plain string headers in one
 * untyped list. The class of each element picks a view type, and that type picks the layout, how
 * the row is filled and how taps are handled. Tapping a track plays it after a short delay, while
 * tapping an album or artist asks the hosting search activity to open it. The menu button hands
 * off to a per-row listener that holds this adapter and the row index, and that listener reads the
 * public items and context fields.
 */
package app.ui.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.AlbumInfo;
import app.model.ArtistInfo;
import app.model.TrackInfo;
import app.util.MediaUtils;

import com.mp.videoplayer.R;
import com.mp.videoplayer.audio.activ.Activity_search;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter {

    /**
     * View type codes. The album and artist values, 101 and 100, are the same numbers passed to
     * showBucket when those rows are tapped.
     */
    private static final int VIEW_TRACK = 99;
    private static final int VIEW_ALBUM = 101;
    private static final int VIEW_ARTIST = 100;
    private static final int VIEW_HEADER = 108;
    private static final int VIEW_UNDEFINED = 109;
    public int placeholderColor = 0xea2700;
    public int textColor;
    public SharedPreferences prefs;
    public Context context;
    /**
     * Holds TrackInfo, AlbumInfo, ArtistInfo or String elements. It starts empty, and a null list
     * counts as zero rows.
     */
    public List items = Collections.emptyList();

    public SearchResultAdapter(Context context) {

        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getItemCount() {

        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // Guards against a null list, which getItemCount already reports as empty.
        if (items == null) {
            return VIEW_UNDEFINED;
        }

        // Checked in the order track, album, artist, header. Any other element gets
        // VIEW_UNDEFINED, which gets a row layout but binds nothing.
        if (items.get(position) instanceof TrackInfo) {
            return VIEW_TRACK;
        } else if (items.get(position) instanceof AlbumInfo) {
            return VIEW_ALBUM;
        } else if (items.get(position) instanceof ArtistInfo) {
            return VIEW_ARTIST;
        } else if (items.get(position) instanceof String) {
            return VIEW_HEADER;
        } else {

            return VIEW_UNDEFINED;
        }
    }

    // Joins both labels with " | ", skipping missing or "<unknown>" parts and shortening long ones.
    private static String makeSubtitle(String first, String second) {

        // A null or empty side drops out, and the other side is kept unless it is "<unknown>".
        if (first == null && second == null) {
            return "";
        }
        if (first == null) {
            return second.equals("<unknown>") ? "" : second;
        }
        if (second == null) {
            return first.equals("<unknown>") ? "" : first;
        }
        if (first.length() < 1) {
            return second.equals("<unknown>") ? "" : second;
        }
        if (second.length() < 1) {
            return first.equals("<unknown>") ? "" : first;
        }
        if (first.equals("<unknown>") && second.equals("<unknown>")) {
            return "";
        }
        if (first.equals("<unknown>")) {
            return second;
        }
        if (second.equals("<unknown>")) {
            return first;
        }

        // The 15-character limit grows by however many characters second falls short of 15. With
        // second "Rock" (4 characters), maxLength is 26, so a 30-character first becomes its first
        // 26 characters plus "..". With a 20-character second, maxLength stays 15 and second
        // itself is cut to 15 characters plus "..".
        int maxLength = 15;
        if (second.length() < 15) {
            maxLength = 15 + (15 - second.length());
        }
        if (first.length() > maxLength) {
            first = first.substring(0, maxLength) + "..";
        }

        return first + " | " + (second.length() > maxLength ? second.substring(0, maxLength) + ".." : second);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ResultViewHolder resultHolder = (ResultViewHolder) holder;

        // The type is recomputed from the element rather than taken from the holder, so each cast
        // below matches what the list holds at this position.
        int viewType = getItemViewType(position);

        switch (viewType) {

            case VIEW_TRACK:

                TrackInfo track = (TrackInfo) items.get(position);

                resultHolder.titleView.setText(track.title);
                // The subtitle pairs the artist with the file path, and both go through
                // makeSubtitle's unknown filtering and length limit.
                resultHolder.subtitleView.setText(makeSubtitle(track.artist, track.path));

                // Album art comes from the media store's album-art URI, keyed by the track's album
                // id.
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + track.albumId, resultHolder.thumbView);

                resultHolder.menuButton.setOnClickListener(new TrackMenuClickListener(this, position));

                break;

            case VIEW_ALBUM:

                AlbumInfo album = (AlbumInfo) items.get(position);

                resultHolder.titleView.setText(album.title);
                resultHolder.subtitleView.setText(album.path);

                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + album.id, resultHolder.thumbView);

                // Passing true marks the row as an album for the shared menu listener; the artist
                // branch passes false.
                resultHolder.menuButton.setOnClickListener(new ResultMenuClickListener(this, true, position));

                break;

            case VIEW_ARTIST:

                ArtistInfo artist = (ArtistInfo) items.get(position);

                resultHolder.titleView.setText(artist.name);

                String albumCount = artist.albumCount + " " + context.getString(R.string.album);
                String songCount = artist.trackCount + " " + context.getString(R.string.songs);

                // merge_string is a format string that takes the album-count text and then the
                // song-count text.
                resultHolder.subtitleView.setText(String.format(context.getResources().getString(R.string.merge_string), albumCount, songCount));

                resultHolder.menuButton.setOnClickListener(new ResultMenuClickListener(this, false, position));

                break;

            // Header rows only set the title, with no thumbnail and no menu listener.
            case VIEW_HEADER:

                resultHolder.titleView.setText((String) items.get(position));

                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {

            case VIEW_ARTIST:

                // Every kind except headers shares the track row layout, so ResultViewHolder finds
                // the same child views in each.
                View artistView = LayoutInflater.from(context).inflate(R.layout.lin_row_item_track, viewGroup, false);
                viewHolder = new ResultViewHolder(artistView);
                break;

            case VIEW_ALBUM:

                View albumView = LayoutInflater.from(context).inflate(R.layout.lin_row_item_track, viewGroup, false);
                viewHolder = new ResultViewHolder(albumView);

                break;

            case VIEW_TRACK:

                View trackView = LayoutInflater.from(context).inflate(R.layout.lin_row_item_track, viewGroup, false);
                viewHolder = new ResultViewHolder(trackView);

                break;

            case VIEW_HEADER:

                // Header rows use their own layout, but ResultViewHolder still looks up the same
                // view ids in it.
                View headerView = LayoutInflater.from(context).inflate(R.layout.header_search, viewGroup, false);
                viewHolder = new ResultViewHolder(headerView);
                break;

            default:

                View undefinedView = LayoutInflater.from(context).inflate(R.layout.lin_row_item_track, viewGroup, false);
                viewHolder = new ResultViewHolder(undefinedView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        ResultViewHolder resultHolder = (ResultViewHolder) holder;
    }

    /**
     * One holder class serves every view type, and each holder registers itself as the click
     * listener for its whole row.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView subtitleView;
        public ImageView thumbView;
        public ImageView menuButton;

        public ResultViewHolder(View v) {

            super(v);

            titleView = (TextView) v.findViewById(R.id.txt_title);
            subtitleView = (TextView) v.findViewById(R.id.txt_subtitle);
            thumbView = (ImageView) v.findViewById(R.id.img_thumb);
            menuButton = (ImageView) v.findViewById(R.id.img_menu);
            ImageView background = (ImageView) v.findViewById(R.id.img_thumb_bg);

            v.setOnClickListener(this);
        }

        private SearchResultAdapter outerAdapter() {

            return SearchResultAdapter.this;
        }

        @Override
        public void onClick(View view) {

            // Dispatches on the type the holder was created for, so the class read in each branch
            // must match what the list now holds at that position.
            switch (getItemViewType()) {

                case VIEW_TRACK:

                    // The track is looked up by adapter position only when the delayed run fires
                    // 100 ms later. The try block catches anything that lookup or the playback
                    // call throws and prints the stack trace.
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                MediaUtils.playSongs(context, new long[]{((TrackInfo) outerAdapter().items.get(getAdapterPosition())).id}, 0, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);

                    break;

                case VIEW_ALBUM:

                    // Album and artist taps do nothing unless the context is the search activity
                    // and the holder is still bound to a position.
                    if (context instanceof Activity_search && getAdapterPosition() != RecyclerView.NO_POSITION) {

                        // The album id is sent as a string, together with type code 101.
                        String mAlbumId = String.valueOf(((AlbumInfo) items.get(getAdapterPosition())).id);

                        String mAlbumName = String.valueOf(((AlbumInfo) items.get(getAdapterPosition())).title);

                        ((Activity_search) context).showBucket(mAlbumId, 101);
                    }

                    break;

                case VIEW_ARTIST:

                    if (context instanceof Activity_search && getAdapterPosition() != RecyclerView.NO_POSITION) {

                        String mArtistId = String.valueOf(((ArtistInfo) items.get(getAdapterPosition())).id);

                        String mArtistName = String.valueOf(((ArtistInfo) items.get(getAdapterPosition())).name);

                        ((Activity_search) context).showBucket(mArtistId, 100);
                    }

                    break;
            }
        }
    }
}
