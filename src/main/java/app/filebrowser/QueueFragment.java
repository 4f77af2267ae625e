/*
 * Shows the playback queue as a drag-sortable list, backed by a QueueCursor built from
 * MediaUtils.service. reloadQueue runs QueryTask in the background, cancelling any load still
 * running, and onPostExecute swaps the result into the shared adapter and, on the first load,
 * scrolls to the playing slot. String events from EventBus start reloads or just repaint rows. A
 * long press opens a contextual action mode for multi-selection; its active flag is saved in the
 * state bundle and the mode is started again in onViewCreated. Dropping a row moves the item
 * inside the service queue and then replaces the cursor with a freshly built one.
 */
package app.filebrowser;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.mp.videoplayer.R;
import com.mp.videoplayer.drag.DragSortListView;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.ui.library.TrackCursorAdapter;
import app.media.queue.QueueCursor;
import app.util.MediaUtils;
import app.util.AppUtils;
import app.playlist.ui2.PlaylistUtils;
import app.drag.DragTouchController;
import playback.aidl.IPlaybackService;

public class QueueFragment extends EventBusFragment {
	public static final int loaderId = 0;

	public DragSortListView list;
	public TrackCursorAdapter adapter;
	public ActionMode actionMode;

	/**
	 * Columns requested from QueueCursor for each queue row.
	 */
	public final String[] projection = {
			BaseColumns._ID, "title", "artist",
			"album_id", "duration"};
	/**
	 * Only the first load that completes without error scrolls the list; later reloads keep the
	 * user's position.
	 */
	public boolean restoreScroll = true;
	/**
	 * Most recent load; reloadQueue and cancelLoad check its status before cancelling it.
	 */
	public QueryTask loadTask;

	public QueueFragment() {
	}

	public final ActionMode.Callback actionModeCallback = new  ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Every branch returns true, so the action mode treats any item as handled.
			switch (item.getItemId()) {
				case R.id.action_remove:
					// Removal goes straight through MediaUtils.updateQueue with the selected ids
					// and closes the mode at once.
					MediaUtils.updateQueue(adapter.getSelectedIds());
					if (mode != null) {
						mode.finish();
					}
					break;
				// Add-to-playlist falls through to the shared handler with delete and send, which
				// is given the clicked item id to choose the action.
				case R.id.action_addtoplaylist:

				case R.id.action_delete:
				case R.id.action_send:
					// The mode closes only when the listener reports the action finished, not when
					// the item is clicked.
					MediaUtils.handleSongAction(getContext(), adapter.getSelectedIds(), item.getItemId(), false, new MediaUtils.ActionFinishedListener() {
						@Override
						public void onFinished() {
							if (mode != null) {
								mode.finish();
							}
						}
					});

					break;
				default:
					break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.action_mod_m_queue, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode sends later row clicks back to playback, and clearing
			// checkedPositions drops the selection highlight.
			actionMode = null;
			if (adapter != null) {
				adapter.checkedPositions.clear();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// False tells the framework the menu was not changed.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		Bundle b = getArguments();

		// The adapter starts with no cursor and is built only once, so it outlives view recreation
		// and keeps its cursor across onCreateView calls.
		if (adapter == null) {
			adapter = new TrackCursorAdapter(getContext(), null, new String[]{}, new int[]{});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.frg_queue, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frgmnt_drapdrop, container, false);
		list = rootView.findViewById(android.R.id.list);
		if (adapter != null) {
			list.setAdapter(adapter);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (adapter != null) {
					// While the action mode is open a tap only changes the selection.
					if (actionMode != null) {
						adapter.toggleSelection(position);
					} else {
						Cursor cursor = adapter.getCursor();

						if (cursor.getCount() == 0) return;

						// Plays the whole queue as shown, starting at the tapped row; an empty
						// cursor is skipped above.
						MediaUtils.playSongs(getContext(), MediaUtils.readAllIds(cursor), position, false);
					}
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A second long press during an open mode returns false and is not consumed.
				if (actionMode != null) {
					return false;
				}
				AppCompatActivity act = ((AppCompatActivity) getLifecycleActivity());
				actionMode = act.startSupportActionMode(actionModeCallback);
				if (adapter != null) {
					adapter.toggleSelection(position);
				}
				AppUtils.setActionModeBackground(getLifecycleActivity());
				return true;
			}
		});

		list.dropListener = new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {

				// Dropping a row back on its own slot changes nothing in the service.
				if (from == to) return;

				if (adapter != null) {

					QueueCursor cursor = (QueueCursor) adapter.getCursor();
					Objects.requireNonNull(cursor);

					try {
						// The move is made in the service, then the cursor's copy of the queue is
						// reloaded and its row is resynced so the current views draw the new
						// order.
						cursor.player.moveQueueItem(from, to);
						cursor.queue = cursor.player.getQueue();
						cursor.onMove(-1, cursor.position);
					} catch (RemoteException ignored) {
					}

					adapter.notifyDataSetChanged();
					list.invalidateViews();

					// A new cursor is then built on the main thread and swapped in; a null from
					// buildCursor leaves the current one in place.
					QueueCursor cursor_ = buildCursor();
					if (cursor_ != null) {
						if (adapter != null) {
							adapter.changeCursor(cursor_);
						}
					}
				}
			}
		};
		list.removeListener = new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				//doesn't get removed
			}
		};

		DragTouchController mTouchController = new DragTouchController(list, 0, 0, 1, 0, 0);
		// Drags start only from the row's icon view; removal by gesture is off while reordering is
		// on.
		mTouchController.dragHandleId = R.id.icon;
		mTouchController.removeEnabled = false;
		mTouchController.sortEnabled = true;
		mTouchController.dragInitMode = 1;
		list.dragController = mTouchController;
		list.setOnTouchListener(mTouchController);
		list.dragEnabled = true;
		list.setDivider(null);

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns true for a back key-down only while the action mode is open, consuming
				// it; otherwise the event passes on.
				return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && actionMode != null;
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Stops any running load and releases the cursor the adapter holds.
		cancelLoad();
		if (adapter != null) {
			adapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Only the load is cancelled here; the adapter and its cursor stay for a new view.
		cancelLoad();
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String event) {
		if (event == null) return;
		// Display refresh events are dropped while a load is still running; a queue change
		// restarts the load instead.
		if (!AppUtils.isTaskFinished(loadTask) && !event.equals("filedel") && !event.equals("com.android.music.queuechanged")) return;

		// Deleted files and queue changes need a new cursor, while metadata and play-state changes
		// only repaint rows already loaded; other strings are ignored.
		if (event.equals("filedel") || event.equals("com.android.music.queuechanged")) {
			reloadQueue();
		} else if (event.equals("com.android.music.metachanged_aby") || event.equals("com.android.music.playstatechanged_aby")) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch (id) {
			case R.id.action_clear_playlist:
				try {
					// Removing from index 0 to Integer.MAX_VALUE covers the whole queue; any
					// failure, including a missing service, is ignored.
					MediaUtils.service.removeTracks(0, Integer.MAX_VALUE);
				} catch (Exception ignored) {
				}
				break;
			case R.id.action_save_playlist:
				// Saves the ids of the cursor the list currently shows.
				PlaylistUtils.addToPlaylist(getContext(), MediaUtils.readAllIds(adapter.getCursor()));
				break;

			case R.id.action_shuffle:
				try {
					// Starts the service's own queue with shuffle on and no start index (-1).
					MediaUtils.playSongs(getContext(), MediaUtils.service.getQueue(), -1, true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				// Unhandled items return false so other menu handlers can take them.
				return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Only whether the mode was open is saved; onViewCreated starts a new one when the flag is
		// set.
		outState.putBoolean("actnmd", actionMode != null);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// After recreation the load is skipped only when the adapter still holds its cursor.
		if (savedInstanceState == null || adapter == null || adapter.getCursor() == null) {
			reloadQueue();
		}

		if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
			AppCompatActivity act = ((AppCompatActivity) getLifecycleActivity());
			actionMode = act.startSupportActionMode(actionModeCallback);
			AppUtils.setActionModeBackground(getLifecycleActivity());
		}
	}

	public final void cancelLoad() {
		// A finished task is left in loadTask; only a task that is still running is cancelled and
		// cleared.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Returns null on any failure, such as a missing service; a null result passed to changeCursor
	 * empties the list.
	 */
	public final QueueCursor buildCursor() {
		try {
			return new QueueCursor(getContext(), MediaUtils.service, projection);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public final void reloadQueue() {
		// The old task is cancelled with interruption, and loadTask is then pointed at a new task.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		loadTask = new QueryTask();
		loadTask.execute();
	}

	public class QueryTask extends AsyncTask {

		@Override
		public Object doInBackground(Object[] objects) {
			// A task cancelled before it started returns without building a cursor.
			if (isCancelled()) {
				return null;
			}
			return buildCursor();
		}

		@Override
		public void onPostExecute(Object c) {
			super.onPostExecute(c);

			if (isCancelled()) {
				return;
			}

			if (adapter != null) {
				// CursorAdapter.changeCursor closes the previous cursor when it swaps in the new
				// one.
				adapter.changeCursor((Cursor) c);
				if (restoreScroll) {
					try {
						int pos = 0;
						IPlaybackService playbackService = MediaUtils.service;
						if (playbackService != null) {
							try {
								// The list scrolls to the playing slot of the queue,
								// and stays at row 0 when the service is missing or the call
								// fails.
								pos = playbackService.getQueuePosition();
							} catch (Exception ignored) {
							}
						}
						// If scrolling throws, restoreScroll stays true and the next completed
						// load tries again.
						list.setSelection(pos);
						restoreScroll = false;
					} catch (Exception er) {
						er.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onCancelled(Object c) {
			super.onCancelled(c);
			// A cursor built by a cancelled task never reaches the adapter, so it is closed here.
			if (c != null) {
				((Cursor) c).close();
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

		}
	}
}
