/*
 * Handles a swipe-to-refresh gesture by marking the owning folder fragment for refresh and then
 * asking it to reload its folders.
 */
package app.clip.fragment;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final VideoFolderFragment owner;

    @Override
    public final void onRefresh() {
        VideoFolderFragment fragment = this.owner;
        fragment.shouldRefresh = true;
        fragment.reloadFolders();
    }

    public RefreshListener(VideoFolderFragment owner) {
        this.owner = owner;
    }
}
