/*
 * Lists MediaStore audio tracks shorter than one minute in a RecyclerView and sends taps, long
 * presses and per-row menu choices to MediaUtils actions. TrackLoader runs the query off the main
 * thread and hands the cursor to the shared TrackAdapter, and swipe-to-refresh and a "filedel"
 * event both rerun it through reloadTracks. The selectedIds list is shared by the adapter, the
 * click handlers and the action mode callback: a long press starts action mode, later taps toggle
 * positions, and ending the mode clears the list. The fragment is retained, so adapter, cursor and
 * selection outlive view recreation, and action mode is restarted from saved state.
 */
package app.filebrowser;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mp.videoplayer.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.playlist.ui2.PlaylistUtils;
import app.ui.common.ItemClickSupport;
import app.ui.library.TrackAdapter;
import app.util.AppUtils;
import app.util.MediaUtils;

public class TrackListFragment extends EventBusFragment
      implements TrackAdapter.TrackClickListener
{
	public final static int DEFAULT_FLAG = 0;


	public RecyclerView recyclerView;
	/**
	 * Holds adapter positions checked in action mode, not media ids; the same list is given to
	 * TrackAdapter in onCreate.
	 */
	public ArrayList<Integer> selectedIds;
	public ActionMode actionMode;
	public TrackAdapter adapter;
	public SwipeRefreshLayout swipeRefresh;
	public ProgressBar progressBar;
	/**
	 * Current loader; cancelLoading clears it only if it was unfinished, so a finished task stays
	 * referenced here.
	 */
	public TrackLoader loadTask;
	
	
	/**
	 * Adds the position if absent and removes it if present, so a second tap on the same row
	 * unchecks it.
	 */
	public static void toggleSelection(TrackListFragment fragment, int position)
	{
		if (fragment.selectedIds.contains(position)) {
			// Boxing is required because remove(int) deletes by index: removing position 5 from
			// [2, 5] would throw instead of dropping the 5.
			fragment.selectedIds.remove(Integer.valueOf(position));
		}
		else {
			fragment.selectedIds.add(position);
		}
	}
	
	public final ActionMode.Callback actionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
		{
			// Selected positions are turned into media ids through the adapter's current cursor;
			// with no cursor the click is still consumed but nothing happens.
			Cursor cursor = ((TrackAdapter)recyclerView.getAdapter()).cursor;
			
			if (cursor != null) {
				long[] ids = MediaUtils.readIdsAtPositions(cursor, selectedIds);

				// The mode is finished only when MediaUtils reports the action done, and that
				// finish clears the selection through onDestroyActionMode.
				MediaUtils.handleSongAction(getLifecycleActivity(), ids,
					item.getItemId(), false, new MediaUtils.ActionFinishedListener() {
					@Override
					public void onFinished()
					{
						if (mode != null)
							mode.finish();
					}
				});
			}
			
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mode.getMenuInflater().inflate(R.menu.frg_action_mod, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clearing actionMode makes taps play songs again and lets a new long press start a
			// mode.
			actionMode = null;
			
			if (selectedIds != null) {
				selectedIds.clear();
				// A full refresh is used because any number of rows may have lost their checked
				// look.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	};
	private void cancelLoading()
	{
		if (loadTask == null)
			return;
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	private void reloadTracks()
	{
		if (loadTask != null
			&& loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled task gets onCancelled instead of onPostExecute, so its cursor is closed
			// rather than swapped in and only the newest query reaches the adapter.
			loadTask.cancel(true);
		}
		
		loadTask = new TrackLoader();
		loadTask.execute();
	}
	
	public TrackListFragment() {}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps adapter, cursor, selectedIds and loadTask across
		// configuration changes; onCreate runs once, so the adapter is built here rather than in
		// onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		selectedIds = new ArrayList<>();
		// The adapter starts with no cursor; TrackLoader supplies one later through swapCursor.
		adapter = new TrackAdapter(getLifecycleActivity(), null, selectedIds);
		adapter.listener = this;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View view = inflater.inflate(
			R.layout.frgmnt_swipe_recycler, container, false);
		recyclerView = view.findViewById(R.id.rv);
		progressBar = view.findViewById(R.id.progressBar2);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(
			getLifecycleActivity());
		recyclerView.setLayoutManager(layoutManager);
		
		// The same adapter is reattached after each view recreation, so the list keeps its rows
		// without a new query.
		recyclerView.setAdapter(adapter);

		ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener =
			new ItemClickSupport.OnItemClickListener()
			{
				@Override
				public void onItemClick(RecyclerView parent, int position, View v)
				{
					// While action mode is on, a tap edits the selection instead of playing.
					if (actionMode != null) {
						if (selectedIds != null) {
							toggleSelection(TrackListFragment.this, position);
							recyclerView.getAdapter().notifyItemChanged(position);
						}
						return;
					}
					
					Cursor cursor = ((TrackAdapter)recyclerView.getAdapter())
										.cursor;
					if (cursor == null)
						return;
					
					// Playback is posted to run after the current click dispatch; it queues every
					// id in the cursor and starts at the tapped position, so tapping row 3 plays
					// the whole list from the fourth track.
					new Handler().post(new Runnable() {
						@Override public void run()
						{
							MediaUtils.playSongs(getLifecycleActivity(),
								MediaUtils.readAllIds(cursor), position, false);
						}
					});
				}
			};
		ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener =
			new ItemClickSupport.OnItemLongClickListener()
			{

				@Override
				public boolean onItemLongClick(RecyclerView parent, int position, View v)
				{
					// A long press during action mode is left unconsumed and selects nothing.
					if (actionMode != null) {
						return false;
					}
					// The long-pressed row becomes the first selection of the new mode.
					actionMode = ((AppCompatActivity)getLifecycleActivity())
										.startSupportActionMode(actionModeCallback);
					if (selectedIds != null) {
						toggleSelection(TrackListFragment.this, position);
						recyclerView.getAdapter().notifyItemChanged(position);
					}
					
					AppUtils.setActionModeBackground(getLifecycleActivity());
					return true;
				}
			};

		swipeRefresh = view.findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(
			new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					reloadTracks();
				}
			}
		);
		
		// Swallow the back key while the action mode is active
		view.setFocusableInTouchMode(true);
		// Key events reach this listener only while the root view holds focus.
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
					return actionMode != null;
				}
				return false;
			}
		});
		
		return view;
	}

	@Override
	public void onDestroy()
	{
		// The cursor is closed only here, in final teardown, because the retained adapter keeps
		// using it across view recreation.
		cancelLoading();
		if (adapter.cursor != null)
			adapter.cursor.close();
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		// An unfinished load is dropped along with the view, since its callbacks use progressBar
		// and swipeRefresh.
		cancelLoading();
		super.onDestroyView();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String event)
	{
		if (event==null)
			return;
		
		// Events that arrive while a load is running are ignored, not queued, so they trigger no
		// second reload.
		if(!AppUtils.isTaskFinished(loadTask)) {
			return;
		}
		
		switch (event) {
			case "filedel":
				reloadTracks();
				break;
				
			// thmclr is accepted but needs no action for this list.
			case "thmclr":
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();

		return false;
	}
	@Override
	public void onItemClick(View v, int position)
	{
		Cursor cursor = ((TrackAdapter)recyclerView.getAdapter()).cursor;
		if (cursor == null)
			return;
		
		// An empty cursor has no row to show a menu for.
		if (cursor.getCount() < 1)
			return;
		
		try {
			// The cursor is moved to the tapped row so the title and id read below come from it.
			cursor.moveToPosition(position);
		}
		catch(Exception pe) {
			pe.printStackTrace();
			return;
		}

		// Both columns must be in MediaUtils.songProjection, otherwise getColumnIndex returns -1 and
		// the read fails.
		String title   = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		// id is final so the menu listener can use it after this method returns.
		final long id      = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
		
		PopupMenu popup = new PopupMenu(getContext(),v.findViewById(R.id.img_menu));
		
		popup.inflate(R.menu.context_music_track);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch(item.getItemId()) {
					case R.id.action_play:
						new Handler().post(new Runnable() {
							@Override public void run()
							{
								MediaUtils.playSongs(
									getContext(), new long[] { id }, 0, false);
							}
						});
						break;
						
					case R.id.playlist_next:
						MediaUtils.addSongsToQueue(getContext(), new long[]{ id },
						                      2);
						break;

					case R.id.action_addtoqueue:
						MediaUtils.addSongsToQueue(getContext(), new long[]{ id },
						                      3);
						break;
						
					case R.id.action_addtoqueue_all:
						// Posted like row playback, this queues every id in the cursor, not only
						// the tapped one.
						new Handler().post(new Runnable() {
							@Override public void run()
							{
								MediaUtils.addSongsToQueue(getContext(),
									MediaUtils.readAllIds(cursor),
									3);
							}
						});
						break;
						
					case R.id.action_addtoplaylist:
						PlaylistUtils.addToPlaylist(getContext(), new long[]{ id });
						break;
						
					case R.id.action_delete:
						MediaUtils.deleteSongs(getLifecycleActivity(),
							new long[] { id });
						break;
						
					case R.id.action_setring:
						MediaUtils.showSetRingtoneDialog(getContext(), id);
						break;

					case R.id.action_send:
						MediaUtils.shareSongs(getContext(), new long[]{ id }, false);
						break;
						
					case R.id.action_cut: {
						getContext();
						String[] projection = MediaUtils.songProjection;
						app.util2.AppUtils.startCut(MediaUtils.getSongPath(getContext(), id));
						break;
					}
						
					case R.id.action_search:
						MediaUtils.showSearchOrLyrics(getLifecycleActivity(), id, 103);
						break;
						
					case R.id.action_details:
						MediaUtils.showSongDetails(getContext(), id);
						break;
						
					// Unknown items are still reported as handled.
					default:
						return true;
				}
				
				return true;
			}
		});

		popup.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only whether action mode was on is saved; onViewCreated restarts the mode from this
		// flag.
		boolean inActionMod = actionMode != null;
		outState.putBoolean("actnmd", inActionMod);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The first view loads tracks; once onPostExecute has set registered, later view
		// recreations reuse the retained adapter's cursor instead of querying again.
		if (!registered)
			reloadTracks();
		if (savedInstanceState != null) {
			boolean inActionMode = savedInstanceState.getBoolean("actnmd", false);
			if (inActionMode) {
				actionMode = ((AppCompatActivity) getLifecycleActivity())
						.startSupportActionMode(actionModeCallback);
				AppUtils.setActionModeBackground(getLifecycleActivity());
			}
		}
	}

	public class TrackLoader extends AsyncTask
	{
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			
			// Shown before the query starts; onPostExecute hides it again.
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public Object doInBackground(Object[] p1)
		{
			Context context = getContext();
			String[] projection = MediaUtils.songProjection;
			
			StringBuilder where = new StringBuilder();
			
			// Only tracks shorter than 60000 ms, one minute, are listed.
			final int duration = 60000;
			
			where.append(MediaStore.Audio.Media.DURATION + " < ").append(duration);
			// The exclude filter is appended to the same where clause.
			MediaUtils.appendExcludeFilter(context, where, true);

			// Results are sorted case-insensitively by title; a failed query returns null, which
			// onPostExecute passes to swapCursor.
			Cursor cursor = MediaUtils.safeQuery(context,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaUtils.songProjection,
					where.toString(), null, "LOWER(title) ");
			
			if(cursor == null)
				return null;

			return cursor;
		}
		@Override
		public void onCancelled(Object res)
		{
			// A cancelled task's cursor never reaches the adapter, so it is closed here.
			if (res != null)
				((Cursor) res).close();
		}
		@Override
		public void onPostExecute(Object res)
		{
			super.onPostExecute(res);
			
			if (progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
			// Keeps a cancelled result away from the adapter, which belongs to the newer task.
			if (isCancelled())
				return;
			
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(false);
			adapter.swapCursor((Cursor) res);

			// Records that tracks have loaded, so onViewCreated stops reloading.
			registered = true;
		}
	}
}
