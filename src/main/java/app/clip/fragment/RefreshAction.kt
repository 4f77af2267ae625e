/*
 * Redisplays the fragment's folders from whatever track list the shared reference holds when
 * invoked.
 */
package app.clip.fragment

import app.clip.model.Track
import kotlin.jvm.internal.Ref

internal class RefreshAction(
    private val listFragment: VideoFolderFragment,
    private val callback: Ref.ObjectRef<ArrayList<Track>?>
) : (() -> Unit) {

    override fun invoke() {
        listFragment.showFolders(callback.element)
    }

}
