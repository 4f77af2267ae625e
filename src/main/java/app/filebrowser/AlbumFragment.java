/*
 * Lists every song in the device's media store in a RecyclerView and plays a whole album when a
 * row is long-pressed. AlbumLoadTask loads the song cursor off the main thread and hands it to the
 * CutterAdapter through swapCursor. The adapter's cursor is closed when the fragment is destroyed,
 * and a load still running is cancelled when the view or the fragment goes away. EventBus string
 * messages reload the list after a file deletion and repaint the rows after a theme colour change.
 * Loads start from onViewCreated, so a new cursor is fetched each time the view is rebuilt.
 */
package app.filebrowser;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.R;

import app.ui.common.ItemClickSupport;
import app.ui.library.CutterAdapter;
import app.util.AppUtils;
import app.util.MediaUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumFragment extends EventBusFragment {

	public RecyclerView recyclerView;
	public CutterAdapter adapter;
	public AlbumLoadTask loadTask;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built once per fragment with no cursor, so it outlives view rebuilds and
		// is just reattached in onCreateView.
		adapter = new CutterAdapter(getLifecycleActivity(), null);

		int tint = MyApplication.themeColor;
		if (adapter.tintColor != tint) {
			adapter.tintColor = tint;
		}

	}

	@Override
	public void onDestroy() {

		cancelLoad();
		// Only the cursor the adapter holds is closed here; the cursor of a cancelled load is
		// closed by the task's onCancelled instead.
		if (adapter.cursor != null)
			adapter.cursor.close();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {

		// Cancelling here keeps a load from finishing into a view that no longer exists; the
		// adapter and its cursor stay until onDestroy.
		cancelLoad();
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frgmnt_album, container, false);

		recyclerView = rootView.findViewById(R.id.rv);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());

		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setAdapter(adapter);


		ItemClickSupport.getItemClickSupport(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView parent, final int position, View view) {
				// Taps that arrive before the first load has delivered a cursor are ignored.
				if(((CutterAdapter)recyclerView.getAdapter()).cursor==null){
					return;
				}

				// The work is posted to the main looper rather than run inside the click callback,
				// and the cursor is read again there because a reload may have swapped it in the
				// meantime.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Cursor adapterCursor=((CutterAdapter)recyclerView.getAdapter()).cursor;

						if (adapterCursor == null) {
							return;
						}

						if (adapterCursor.getCount() < 1) {
							return;
						}

						try {

							adapterCursor.moveToPosition(position);

						} catch (Exception e) {
							e.printStackTrace();
							return;
						}

						long id = adapterCursor.getLong(adapterCursor.getColumnIndex(MediaStore.Audio.Media._ID));
						getLifecycleActivity();
						String[] projection = MediaUtils.songProjection;
						return;

					}
				});

			}
		};
		ItemClickSupport.getItemClickSupport(recyclerView).onItemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(RecyclerView parent, final int position, View view) {
				// Posted the same way as the tap handler; it then reads the row's album id,
				// collects that album's song ids and starts playback at index 0 of that list.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Cursor adapterCursor=((CutterAdapter)recyclerView.getAdapter()).cursor;

						if (adapterCursor == null) {
							return;
						}

						if (adapterCursor.getCount() < 1) {
							return;
						}

						try {

							adapterCursor.moveToPosition(position);

						} catch (Exception e) {
							e.printStackTrace();
							return;
						}

						// The rows are songs, so the album is read from the row's album id.
						long id = adapterCursor.getLong(adapterCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

						FragmentActivity activity = getLifecycleActivity();
						try {
							long[] songs = MediaUtils.getAlbumSongIds(activity, String.valueOf(id));
							MediaUtils.playSongs(activity, songs, 0, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				return true;

			}
		};
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Precondition: the host is an AppCompatActivity with a support action bar; the title is
		// set again on every resume.
		AppCompatActivity activity = (AppCompatActivity) getLifecycleActivity();
		activity.getSupportActionBar().setTitle(getResources().getString(R.string.mp3cutter));
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		startLoad();
	}


	public final void cancelLoad() {
		// Only a load that is pending or running is cancelled; a finished task's reference is
		// kept.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	public final void startLoad() {


		// An unfinished earlier load is cancelled first, and its onPostExecute then returns early
		// on isCancelled, so an older cursor cannot replace the newer one.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		loadTask = new AlbumLoadTask();
		loadTask.execute();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String event) {
		if (event != null) {
			// Messages are dropped while a load is still in progress; AppUtils.isTaskFinished
			// decides what counts as finished.
			if (!AppUtils.isTaskFinished(loadTask))
				return;

			if (event.equals("filedel")) {

				startLoad();

			} else if (event.equals("thmclr")) {
				if (adapter != null) {
					int tint = MyApplication.themeColor;
					if (adapter.tintColor != tint) {
						adapter.tintColor = tint;
					}
				}
				adapter.notifyDataSetChanged();
			}

		}

	}

	/**
	 * Runs the media query on a background thread; the Cursor travels as a plain Object from
	 * doInBackground to onPostExecute or onCancelled.
	 */
	public class AlbumLoadTask extends AsyncTask<Object, Object, Object> {

		@Override
		public Object doInBackground(Object... params) {

			return MediaUtils.getAllSongsCursor(getLifecycleActivity());
		}

		@Override
		public void onPostExecute(Object data) {
			super.onPostExecute(data);
			if (isCancelled())
				return;
			adapter.swapCursor((Cursor) data);
		}

		@Override
		public void onCancelled(Object data) {
			// A cancelled load's cursor never reaches the adapter, so it is closed here or it
			// would stay open.
			if (data != null)
				((Cursor) data).close();
		}

	}

}
