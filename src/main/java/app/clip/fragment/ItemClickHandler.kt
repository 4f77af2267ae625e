/*
 * Routes a tap on a folder-list row either into selection toggling or into navigation. While the
 * fragment's action mode is active, a tap only toggles selection and never navigates. Otherwise,
 * when the host is MainActivity, the handler switches on the row's type to resume a saved
 * playlist, open one of two activity screens, or open the tapped folder. It reads the adapter,
 * header count, preferences and action mode straight from VideoFolderFragment, so these must be
 * set before clicks arrive.
 */
package app.clip.fragment

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import app.video.library.PlaylistTypeToken
import app.video.library.VideoFileUtils
import app.clip.model.LineList
import app.ui.common.ItemClickSupport
import com.google.gson.Gson
import com.mp.videoplayer.activity.MainActivity

class ItemClickHandler(private val listFragment: VideoFolderFragment) : ItemClickSupport.OnItemClickListener {

    override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View?) {
        val mAdapter = listFragment.adapter

        if (mAdapter != null) {
            // While the CAB is open, a click toggles the selection of a non-header item
            if (listFragment.actionMode != null) {
                // Leading header rows can't be selected, and a last-played row shifts the cutoff
                // by one: with headerCount 2, positions 3 and up qualify when hasLastPlayed is
                // true, and 2 and up when it is false.
                if (listFragment.hasLastPlayed && position > listFragment.headerCount || !listFragment.hasLastPlayed && position > listFragment.headerCount - 1) {
                    mAdapter.toggleSelection(position)
                }
            } else if (listFragment.activity is MainActivity) {
                try {
                    when (mAdapter.folders[position].type) {
                        4 -> {
                            val caption = mAdapter.folders[position].caption
                            caption?.let {
                                val prefs = listFragment.prefs
                                var fileBeans: LineList? = null
                                try {
                                    val gson = Gson()
                                    // A missing key yields an empty string, which skips parsing
                                    // and leaves fileBeans null.
                                    val json = prefs?.getString("lastplylst", "")
                                    if (json != "") {
                                        fileBeans = gson.fromJson(json, PlaylistTypeToken().type)
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }

                                // With a saved list, playback starts at the caption's index within
                                // that list. Without one, only the caption's text is played, as a
                                // one-item list.
                                if (fileBeans != null) {
                                    VideoFileUtils.playVideos(
                                        listFragment.context,
                                        fileBeans.lines,
                                        it.index,
                                        false
                                    )
                                } else {
                                    val list = ArrayList<String>()
                                    list.add(it.text)
                                    VideoFileUtils.playVideos(listFragment.context, list, 0, true)
                                }
                            }
                        }
                        5 -> {
                            (listFragment.activity as MainActivity).openDetailFragment()
                        }
                        6 -> {
                            (listFragment.activity as MainActivity).openQualityFragment()
                        }
                        else -> {
                            // Rows with no media do nothing.
                            val media = mAdapter.folders[position].media
                            media?.let {
                                val folderPath = it.path;
                                val folderName = it.fileName
                                (listFragment.activity as MainActivity).openFolderDetail(folderPath, folderName)
                            }

                        }
                    }
                } catch (ex: Exception) {
                    // Any failure, including a position outside the adapter's list, is only
                    // logged, so the click is dropped.
                    ex.printStackTrace()
                }
            }
        }
    }
}
