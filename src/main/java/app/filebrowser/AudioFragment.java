/*
 * Hosts the audio section: a ViewPager of up to eight library pages (albums, songs, artists,
 * folders, playlists, recently added, genres, tracks) under a sliding tab strip. Which pages
 * appear, and in what order, comes from a comma-separated preference of page codes. onCreate
 * filters that preference into pageTypes, and AudioPagerAdapter reads pageTypes for its count, its
 * fragments and its titles. onCreateView builds the tabs by hand from the adapter's titles and
 * keeps the shown page in "savedpos". The strip's background follows the saved primary colour and
 * is repainted on a "thmclr" event.
 */
package app.filebrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;
import com.mp.videoplayer.widgets.SlidingTabLayout;

import java.util.StringTokenizer;

import app.ui.playlist.AudioPlaylistFragment;
import app.widget.SlidingTabStrip;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioFragment extends EventBusFragment implements SlidingTabLayout.TabIconProvider {

    /**
     * Maps a page code to an index into titles and into the getItem switch by dropping the ones
     * digit: 31 becomes 30, and 30 / 10 = 3, the folder page.
     */
    public static int toPageIndex(AudioFragment pageIndex, int videoPage) {
        try {
            if (videoPage % 10 == 1) videoPage -= 1;
            return videoPage / 10;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    public AudioPagerAdapter adapter;
    public ViewPager pager;
    public SlidingTabLayout tabLayout;
    public int[] pageTypes;
    public SharedPreferences prefs;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
              // This local prefs hides the field for the rest of onCreate, so the page order is
              // read from MyApplication.preferences; when that is null the default order 1,11,…,71
              // is used.
              SharedPreferences prefs = MyApplication.preferences;
        int[] pageArrangements = null;
        if (prefs == null) {
            pageArrangements = new int[]{1, 11, 21, 31, 41, 51, 61, 71};
        } else {
            try {
                String arrang = prefs.getString("key_dragordrn", "1,11,21,31,41,51,61,71");
                StringTokenizer st = new StringTokenizer(arrang, ",");
                // The array always has eight slots. With fewer than eight tokens the remaining
                // slots stay 0, and a token that is not an integer jumps to the catch, which
                // restores the default order.
                pageArrangements = new int[8];
                for (int i = 0; i < 8; i++) {
                    if (st.hasMoreTokens()) {
                        int page = Integer.parseInt(st.nextToken());
                        pageArrangements[i] = page;
                    }
                }
            } catch (Exception e) {
                pageArrangements = new int[]{1, 11, 21, 31, 41, 51, 61, 71};

            }
        }

        // Codes ending in 1 are shown pages; any other ending, including the 0 left in unfilled
        // slots, hides that page. For "11,1,20,31" the kept list is 11, 1, 31: songs, albums and
        // folders in that order.
        int length = 0;
        for (int i = 0; i < pageArrangements.length; i++) {
            if (pageArrangements[i] % 10 == 1) {
                length++;
            }
        }

        // Two passes: the first counts the kept codes so pageTypes can be sized exactly, and the
        // second copies them over in their original order.
        pageTypes = new int[length];
        int index = 0;
        for (int i = 0; i < pageArrangements.length; i++) {
            int pg = pageArrangements[i];
            if ((pg % 10) == 1) {
                pageTypes[index] = pg;
                index++;
            }

        }
        // Uses the child fragment manager because the pages live inside this fragment.
        adapter = new AudioPagerAdapter(getChildFragmentManager());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgmnt_audio, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(prefs.getInt("savedpos",0));

        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        tabLayout.tabViewLayoutId = R.layout.tab_indicator;
        tabLayout.tabViewTextViewId = android.R.id.text1;
        SlidingTabStrip tabStrip = tabLayout.tabStrip;
        // Tab icons are requested from this fragment through getTabIconResId.
        tabStrip.iconProvider = this;
        tabStrip.invalidate();

        // build one tab per page of the pager
        tabLayout.tabStrip.removeAllViews();
        tabLayout.viewPager = pager;
        if (pager != null) {
            // Both listeners are added rather than set, so the tab layout and the position saver
            // each receive every page change.
            pager.addOnPageChangeListener(tabLayout.new PageChangeListener());
            // The shown tab is kept as "savedpos", so the next start opens it again.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    prefs.edit().putInt("savedpos", position).apply();
                }
            });
            PagerAdapter pagerAdapter = tabLayout.viewPager.getAdapter();
            SlidingTabLayout.TabClickListener tabClickListener = tabLayout.new TabClickListener();
            // One tab view is made per adapter page, in pager order, so tab i stays matched to
            // page i for clicks and for the selection below.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                View tabView = null;
                TextView tabTitleView = null;
                // Tabs are inflated from tabViewLayoutId, which is set to R.layout.tab_indicator
                // above; the built-in TextView below is used only when that id is 0.
                if (tabLayout.tabViewLayoutId != 0) {
                    tabView = LayoutInflater.from(tabLayout.getContext()).inflate(tabLayout.tabViewLayoutId, tabLayout.tabStrip, false);
                    tabTitleView = (TextView) tabView.findViewById(tabLayout.tabViewTextViewId);
                }
                if (tabView == null) {
                    Context context = tabLayout.getContext();
                    TextView textView = new TextView(context);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    TypedValue outValue = new TypedValue();
                    tabLayout.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    textView.setBackgroundResource(outValue.resourceId);
                    if (tabLayout.tabTextAllCaps) {
                        textView.setAllCaps(true);
                    }
                    // Converts 16dp to pixels: on a screen of density 2.0 this gives 32 px on each
                    // side.
                    int padding = (int) (tabLayout.getResources().getDisplayMetrics().density * 16);
                    textView.setPadding(padding, padding, padding, padding);
                    tabView = textView;
                }
                // If a custom layout has no view with the text id, the tab view itself is used as
                // the title when it is a TextView.
                if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                    tabTitleView = (TextView) tabView;
                }
                tabTitleView.setText(pagerAdapter.getPageTitle(i));
                tabView.setOnClickListener(tabClickListener);
                // Descriptions are looked up by tab position; a position with none keeps the
                // default.
                String description = tabLayout.contentDescriptions.get(i, null);
                if (description != null) {
                    tabView.setContentDescription(description);
                }
                tabLayout.tabStrip.addView(tabView);
                // Only the tab of the page restored from "savedpos" starts selected.
                if (i == tabLayout.viewPager.getCurrentItem()) {
                    tabView.setSelected(true);
                }
            }
        }
        // Runs after tabLayout has been assigned, because applyThemeColor paints it.
        applyThemeColor();
        return rootView;
    }

    /**
     * Reads the primary colour from the default preferences, falling back to R.color.colortheme.
     * EventBusFragment registers in onAttach, so a "thmclr" event can arrive before onCreateView
     * sets tabLayout; the resulting exception is caught and printed.
     */
    public final void applyThemeColor() {
        try {
            int color = PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity()).getInt(getString(R.string.key_primarycolor), getResources().getColor(R.color.colortheme));
            tabLayout.setBackgroundColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Precondition: the host is an AppCompatActivity with a support action bar; the title is
        // set again on every resume.
        AppCompatActivity activity = (AppCompatActivity) getLifecycleActivity();
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.audio));
    }

    @Override
    public int getTabIconResId(int pos) {
        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if(event!=null){
            if (event.equals("thmclr")) {
                applyThemeColor();
            }
        }

    }

    /**
     * Builds each page's fragment and title in two steps: position to page code through pageTypes,
     * then page code to index through toPageIndex.
     */
    public class AudioPagerAdapter extends FragmentPagerAdapter {

        /**
         * Titles are indexed by page index 0–7 and must stay in the same order as the cases in
         * getItem.
         */
        public final String[] titles = {getResources().getString(R.string.album), getResources().getString(R.string.songs), getResources().getString(R.string.artist), getResources().getString(R.string.directory), getResources().getString(R.string.playlist), getResources().getString(R.string.recently_added), getResources().getString(R.string.genres), getResources().getString(R.string.mini_tracks)};

        public AudioPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Only the pages kept in onCreate are counted, so hidden pages never get a fragment or
            // a tab.
            return pageTypes.length;
        }

        @Override
        public Fragment getItem(int position) {
            EventBusFragment fragment = null;

            // Example: pageTypes[position] 41 gives index 4, which selects the playlist page.
            switch (toPageIndex(AudioFragment.this, pageTypes[position])) {
                case 0:
                    fragment = new AlbumGridFragment();
                    break;
                case 1:
                    fragment = new SongListFragment();
                    break;
                case 2:
                    fragment = new ArtistFragment();
                    break;
                case 3:
                    fragment = new FolderFragment();
                    break;
                case 4:
                    fragment = new AudioPlaylistFragment();
                    break;
                case 5:
                    fragment = new RecentlyAddedFragment();
                    break;
                case 6:
                    fragment = new GenreListFragment();
                    break;
                case 7:
                    fragment = new TrackListFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[toPageIndex(AudioFragment.this, pageTypes[position])];
        }
    }

}
