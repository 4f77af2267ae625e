/*
 * Shows video folders in a swipe-to-refresh RecyclerView, backed by a folder list cached as JSON
 * in the "localpref" preferences. onCreate puts the cached list into the adapter at once.
 * onViewCreated then starts LoadFoldersTask, which scans on a background thread, prepends header
 * rows and an optional last-played row, saves the result and hands it to showFolders on the main
 * thread. String events from EventBus trigger rescans or update the last-played row in place. The
 * flags shouldRefresh, distributed, hasLastPlayed and registered carry state between the lifecycle
 * callbacks, the task and the event handler.
 */
package app.clip.fragment

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.clip.model.Track
import app.filebrowser.EventBusFragment
import app.playlist.ui.VideoFolderAdapter
import app.subtitles.download.PinLockDialog
import app.ui.common.ItemClickSupport
import app.util.AppUtils
import app.util2.AppUtils as SortPreferences
import app.video.library.VideoFileUtils
import com.mp.videoplayer.R
import com.mp.videoplayer.video.objct.MediaWrapper
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VideoFolderFragment : EventBusFragment() {
    var adapter: VideoFolderAdapter? = null
    var emptyView: TextView? = null
    @JvmField
    var actionMode: ActionMode? = null
    var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * The current scan; reloadFolders cancels an unfinished one before replacing it.
     */
    var loadTask: LoadFoldersTask? = null
    /**
     * True when index 0 of the adapter list is a type-4 last-played row; it decides whether a
     * last-played event replaces index 0 or inserts a new row.
     */
    var hasLastPlayed = false
    lateinit var prefs: SharedPreferences
    /**
     * Preferences key of the JSON folder list, written by saveFolders and read in onCreate.
     */
    val storageKey = "saveKeyV1"
    /** The header rows above the folders: "Recently added" and "Playlist". */
    val headerCount = 2

    val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            val folderAdapter = adapter!!
            // Paths of the selected folders
            var paths: Array<String?>? = null
            try {
                val selected = folderAdapter.selectedItems
                if (folderAdapter.folders != null && selected != null) {
                    // keyAt(i) yields the i-th selected adapter position, which indexes folders
                    // directly because the header rows are part of that list; selecting positions
                    // 3 and 7 gives two paths.
                    paths = arrayOfNulls(selected.size())
                    for (i in 0 until folderAdapter.selectedItems!!.size()) {
                        val key = folderAdapter.selectedItems!!.keyAt(i)
                        paths[i] = folderAdapter.folders!![key].media.path
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Hide works on the raw paths; every other action first scans those paths into
            // MediaWrapper items.
            if (item.itemId == R.id.action_hide) {
                VideoFileUtils.showHideDialog(context, paths)
                mode?.finish()
                return true
            }
            val mediaList: ArrayList<MediaWrapper> = VideoFileUtils.scanPaths(null, context, paths, 5, false)
            VideoFileUtils.handleMenuAction(context, mediaList, item.itemId, ActionModeFinisher(mode))
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.action_mod_v_folder, menu)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Each selected row is notified before the selection is cleared, so those rows rebind
            // without the selection on the next layout pass.
            actionMode = null
            val folderAdapter = adapter
            if (folderAdapter != null) {
                if (folderAdapter.selectedItems != null) {
                    for (i in 0 until folderAdapter.selectedItems!!.size()) {
                        folderAdapter.notifyItemChanged(folderAdapter.selectedItems!!.keyAt(i))
                    }
                }
                folderAdapter.selectedItems!!.clear()
            }
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // False tells the ActionMode that the menu was not changed.
            return false
        }
    }

    /**
     * Delivered on the main thread, so the handler can change the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: String?) {
        if (event == null) {
            return
        }
        // While a load is running the adapter list is about to be replaced, so last-played events
        // are dropped; the finishing load reads the current last-played value itself.
        when (event) {
            "last_played" -> {
                if (!AppUtils.isTaskFinished(loadTask)) return
                val lastPlayed = VideoFileUtils.getLastPlayed(prefs)
                if (lastPlayed != null) {
                    // If index 0 already holds a last-played row it is replaced; otherwise a new
                    // row is inserted above the headers, e.g. [5, 6, …] becomes [4, 5, 6, …].
                    if (hasLastPlayed) {
                        adapter!!.folders!![0] = Track(4, lastPlayed)
                        adapter!!.notifyItemChanged(0)
                    } else {
                        hasLastPlayed = true
                        adapter!!.folders!!.add(0, Track(4, lastPlayed))
                        adapter!!.notifyItemInserted(0)
                    }
                }
            }

            "filedel", "fileren" -> reloadFolders()
            "filedel_showld" -> {
                // Setting this makes the next task's onPreExecute show the refresh spinner.
                shouldRefresh = true
                reloadFolders()
            }
        }
    }

    @JvmField
    var shouldRefresh: Boolean = true
    /**
     * False only when onCreate found no cached JSON; it makes the next task run a quick bucket
     * scan first.
     */
    var distributed: Boolean = true


    inner class LoadFoldersTask : AsyncTask<Void?, Void?, ArrayList<Track>?>() {
        override fun onPreExecute() {
            super.onPreExecute()

            val refresh = swipeRefresh
            // The spinner is turned on here and turned off in showFolders.
            if (refresh != null && shouldRefresh) {
                shouldRefresh = false
                refresh.isRefreshing = true
            }
        }

        override fun doInBackground(vararg params: Void?): ArrayList<Track>? {
            try {
                var folders: ArrayList<Track>? = null

                // First run only: load and show an initial list before the full scan
                if (!distributed) {
                    // The "ldfrmedistr" flag is stored false only after a successful quick pass. A
                    // failed pass is swallowed and leaves both flags unchanged, so it is retried
                    // on the next load while the full scan below still runs.
                    if (prefs.getBoolean("ldfrmedistr", true)) {
                        try {
                            folders = VideoFileUtils.scanVideoBuckets(context, this)
                            // Inserting 6 and then 5 at index 0 makes the list start [5, 6, …].
                            folders?.add(0, Track(6))
                            folders?.add(0, Track(5))
                            saveFolders(folders)
                            val quickFolders = folders
                            val folderShowTask = { showFolders(quickFolders) }
                            // doInBackground normally runs off the main thread, so the quick list
                            // is posted to the main looper because showFolders touches views.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                folderShowTask()
                            } else {
                                var poster = Handler(Looper.getMainLooper());
                                poster.post(folderShowTask);
                            }
                            distributed = true
                            // commit() writes synchronously, which is acceptable on this
                            // background thread.
                            prefs.edit().putBoolean("ldfrmedistr", false).commit()
                        } catch (e: java.lang.Exception) {
                        }

                    }
                }
                // The full scan replaces the quick list and gets the same two header rows.
                folders = VideoFileUtils.scanFolders(this, context, false)
                folders?.add(0, Track(6))
                folders?.add(0, Track(5))

                // The context check covers a fragment that was detached while the scan ran; with a
                // last-played value the final list looks like [4, 5, 6, folders…].
                if (context != null && PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
                        .getBoolean("key_showlastvideo", true)
                ) {
                    val lastPlayed = VideoFileUtils.getLastPlayed(prefs)
                    if (lastPlayed != null) {
                        hasLastPlayed = true
                        folders?.add(0, Track(4, lastPlayed))
                    }
                }
                // A cancelled task does not save. It still returns its list, but onPostExecute
                // ignores it.
                if (!isCancelled) saveFolders(folders)
                return folders
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Null is returned after any exception; showFolders then sets the adapter list to null
            // and leaves the empty view unchanged.
            return null
        }

        override fun onPostExecute(folders: ArrayList<Track>?) {
            super.onPostExecute(folders)
            if (!isCancelled) {
                showFolders(folders)
            }
        }
    }

    private fun saveFolders(folders: ArrayList<Track>?) {
        val editor = prefs.edit();
        val json = Gson().toJson(folders)
        editor.putString(storageKey, json)
        // apply() queues the write asynchronously, so saving does not block the calling thread.
        editor.apply()
    }

    fun showFolders(result: ArrayList<Track>?) {
        if (adapter == null) return
        try {
            swipeRefresh?.isRefreshing = false
            // True for scanned lists and false for the cached list that onCreate restores.
            adapter!!.cacheEnabled = true
            adapter!!.folders = result
            // Derived from the list itself, so it matches whatever is shown: [4, 5, 6, …] gives
            // true and [5, 6, …] gives false.
            hasLastPlayed = result != null && result.isNotEmpty() && result[0].type == 4
            adapter!!.notifyDataSetChanged()
            // Non-null lists from LoadFoldersTask always carry the two header rows, so for them
            // the empty view stays hidden.
            if (result != null) emptyView!!.visibility = if (result.size < 1) View.VISIBLE else View.GONE
            // Marks that a list has been shown, so onViewCreated does not start another load when
            // the retained fragment gets a new view, unless the last load was cancelled.
            registered = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun reloadFolders() {
        if (loadTask != null) {
            // Cancelling the unfinished task first means only the newest task's onPostExecute
            // shows a result, because cancelled tasks skip it.
            if (loadTask!!.status != AsyncTask.Status.FINISHED) {
                loadTask!!.cancel(true)
            }
        }
        loadTask = LoadFoldersTask()
        // The thread pool lets this task start without waiting behind other AsyncTasks on the
        // serial default executor.
        loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the instance is retained, the adapter, the task and the flags survive recreation
        // and only the view is rebuilt; this is why onViewCreated checks registered.
        setRetainInstance(true)
        setHasOptionsMenu(true)
        // This private file holds the cached list and the "ldfrmedistr" flag.
        prefs = requireContext().getSharedPreferences("localpref", Context.MODE_PRIVATE)
        var folders: ArrayList<Track>? =null
        adapter = VideoFolderAdapter(requireContext(), null)
        // Restore the cached folder list so it shows before the rescan finishes
        try {
            val serializer: Gson = Gson()
            val json = prefs.getString(storageKey, "")
            // Cached JSON present means the first load runs without the spinner. Cached JSON
            // absent sets distributed to false, so the first load runs the quick pass.
            if(!json.isNullOrEmpty()) shouldRefresh = false else distributed = false
            val savedFolders: ArrayList<Track>? = serializer.fromJson(json, FolderListType().type);

            if (savedFolders != null && PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
                    .getBoolean("key_showlastvideo", true) && savedFolders.size > 0
            ) {
                val lastPlayed = VideoFileUtils.getLastPlayed(prefs)
                if (lastPlayed != null) {
                    hasLastPlayed = true
                    // A saved list may already start with a last-played row from when it was
                    // written, e.g. [4(old), 5, 6, …] becomes [4(new), 5, 6, …], while [5, 6, …]
                    // becomes [4, 5, 6, …].
                    if (savedFolders[0].type == 4) savedFolders[0] = Track(4, lastPlayed) else savedFolders.add(
                        0,
                        Track(4, lastPlayed)
                    )
                }
            }
            folders = savedFolders
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        adapter!!.cacheEnabled = false
        adapter!!.folders = folders
        adapter!!.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.video_folder, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.frgmnt_swipe_recycler, container, false)
        val listView: RecyclerView = root.findViewById<RecyclerView>(R.id.rv)!!
        // Set up video bucket list

        listView.setLayoutManager(LinearLayoutManager(activity))
        // Both handlers get this fragment so they can act on its adapter and selection mode.
        val listViewClickSupport = ItemClickSupport.getItemClickSupport(listView)
        listViewClickSupport.onItemClickListener = ItemClickHandler(this)
        listViewClickSupport.onItemLongClickListener = ItemLongClickHandler(this)
        emptyView = root.findViewById(R.id.txt_warn)

        // Swipe to refresh video list
        swipeRefresh = root.findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        swipeRefresh!!.setOnRefreshListener(RefreshListener(this))

        // The adapter is created in onCreate and kept across recreation, so each new view gives it
        // the current activity.
        adapter!!.context = activity!!
        listView.setAdapter(adapter)

        // The root takes focus so its key listener receives back key events.
        root.setFocusableInTouchMode(true)
        root.requestFocus()
        root.setOnKeyListener(BackKeyListener(this))

        return root
    }

    override fun onDestroy() {
        // Cancelling here and in onDestroyView means no scan result arrives after the fragment or
        // its view is gone.
        cancelLoadTask()
        super.onDestroy()
    }

    override fun onDestroyView() {
        cancelLoadTask()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_count -> {
                // Each sort item changes the stored order and then rescans, so the list is shown
                // in the new order.
                SortPreferences.cycleSortOrder(activity, 104, 4)
                reloadFolders()
                return true
            }
            R.id.action_date -> {
                SortPreferences.cycleSortOrder(activity, 102, 4)
                reloadFolders()
                return true
            }
            R.id.action_name -> {
                SortPreferences.cycleSortOrder(activity, 100, 4)
                reloadFolders()
                return true
            }
            R.id.action_showHiden -> {
                val showHidden = VideoFileUtils.isShowHiddenEnabled(context)
                VideoFileUtils.setShowHidden(context, !showHidden)
                item.isChecked = !showHidden
                // The posted "filedel" event reaches onMessageEvent, which rescans. This branch
                // has no return, so the method ends with false.
                EventBus.getDefault().post("filedel")
            }
            R.id.action_locked -> {
                // The PIN pad's check mode: the right PIN posts "passsucces", which opens the locked
                // list; with no PIN kept yet one is set first, as locking does.
                val args = Bundle()
                args.putInt("purpose", if (requireContext().getSharedPreferences("locks", 0).getString("pass", "nopass") == "nopass") 1 else 3)
                val pinPad = PinLockDialog()
                pinPad.arguments = args
                pinPad.show(parentFragmentManager, "fragment_edit_name")
                return true
            }
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        try {
            // A failed menu lookup is only logged.
            menu.findItem(R.id.action_showHiden).isChecked = VideoFileUtils.isShowHiddenEnabled(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val supportActionBar = (activity as AppCompatActivity).supportActionBar
            supportActionBar!!.title = getString(R.string.brand_name)
        } catch (e: Exception) {
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the mode's presence is saved; the selection itself stays in the retained adapter.
        outState.putBoolean("actnmd", actionMode != null)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a rotation mid-scan, onDestroyView has cancelled and nulled loadTask, so the new
        // view reloads. After a finished load, loadTask is kept and registered is true, so no
        // reload starts.
        if (!registered || loadTask == null) {
            reloadFolders()
        }
        // Restore the selection mode that was active before recreation
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            actionMode = (activity as AppCompatActivity).startSupportActionMode(actionModeCallback)
            AppUtils.setActionModeBackground(activity)
        }
    }

    fun cancelLoadTask() {
        if (loadTask != null) {
            // A finished task is left in place, which is what lets onViewCreated skip reloading.
            if (loadTask!!.status != AsyncTask.Status.FINISHED) {
                loadTask!!.cancel(true)
                loadTask = null
            }
        }
    }

}
