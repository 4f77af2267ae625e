/*
 * Presents the playback service's queue as a cursor whose rows follow queue order, with column
 * values taken from a MediaStore query over the queued track ids. reload fetches the queue,
 * queries the rows sorted by _ID, records their ids in presentIds, and asks the service to drop
 * queued ids that have no row. onMove then maps each queue position to a row by binary search on
 * presentIds, and the typed getters read from that row. requery and a successful removeItem both
 * rebuild everything through reload.
 */
package app.media.queue;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore;

import core.common.ViewInflater;
import app.util.MediaUtils;
import playback.aidl.IPlaybackService;

import java.util.Arrays;

public class QueueCursor extends AbstractCursor {

    public final IPlaybackService player;
    /**
     * Track ids in queue order as read from the service; getCount reports its length.
     */
    public long[] queue;
    /**
     * Ids of the rows the query returned, ascending because the query sorts by _ID, which
     * Arrays.binarySearch requires.
     */
    public long[] presentIds;
    public final Context context;
    public final String[] columns;
    public int position;
    public int count;
    public Cursor cursor;

    public QueueCursor(Context context, IPlaybackService player, String[] columns) {
        this.context = context;
        this.columns = columns;
        this.player = player;
        reload();
    }

    public final void reload() {
        if (cursor != null) cursor.close();
        cursor = null;
        try {
            queue = player.getQueue();
        } catch (Exception e) {
            queue = new long[0];
        }
        count = queue.length;
        if (count == 0) {
            return;
        }

        // For queue {30, 10, 20} this builds _id IN (30,10,20), and the rows come back ordered 10,
        // 20, 30.
        final StringBuilder queueList = ViewInflater.builderOf("_id IN (");
        for (int i = 0; i < count; i++) {
            queueList.append(queue[i]);
            if (i < count - 1) {
                queueList.append(",");
            }
        }
        queueList.append(")");

        cursor = MediaUtils.safeQuery(context,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, queueList.toString(),
                null,
                MediaStore.Audio.Media._ID);

        // With count 0 the cursor reports no rows.
        if (cursor == null) {
            count = 0;
            return;
        }

        int len = cursor.getCount();
        presentIds = new long[len];
        final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Row positions index presentIds, so presentIds[k] is the id of row k.
            presentIds[cursor.getPosition()] = cursor.getLong(columnIndex);
        }
        cursor.moveToFirst();
        position = -1;

        try {
            int removed = 0;
            // Every queued id with no MediaStore row is removed from the service; removeTrack's
            // return values are summed to tell whether the queue changed.
            for (int i = queue.length - 1; i >= 0; i--) {
                long trackId = queue[i];
                int crsrIndex = Arrays.binarySearch(presentIds, trackId);
                if (crsrIndex < 0) {
                    removed += player.removeTrack(trackId);
                }
            }
            if (removed > 0) {
                // Reading the queue again keeps positions in step with the service; presentIds
                // needs no rebuild, as it already held only ids that have rows.
                queue = player.getQueue();
                count = queue.length;
                if (count == 0) {
                    presentIds = null;
                }
            }
        } catch (final RemoteException ignored) {
            // If a service call fails, the cursor is emptied.
            queue = new long[0];
            count = 0;
        }
    }

    /** Removes the queue slot at this position from the service, then reads the queue again. */
    public boolean removeItem(int which) throws RemoteException {
        if (player.removeTracks(which, which) == 0) return false;
        reload();
        // back before the first row, so the next move maps its slot again
        moveToPosition(-1);
        return true;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        if (oldPosition == newPosition)
            return true;

        // With no queue or no rows every move fails, as does a position past the end of the queue.
        if (queue == null || presentIds == null || newPosition >= queue.length) {
            return false;
        }

        final long trackId = queue[newPosition];
        // With rows 10, 20, 30, queue position 0 holding id 30 moves the inner cursor to row 2.
        int cursorPosition = Arrays.binarySearch(presentIds, trackId);

        cursor.moveToPosition(cursorPosition);
        position = newPosition;
        return true;
    }

    @Override
    public boolean requery() {
        // Reports success even when reload left the queue empty.
        reload();
        return true;
    }

    @Override
    public void deactivate() {
        // Closes only the inner cursor; the next reload opens a new one.
        if (cursor != null) cursor.close();
    }

    @Override
    public void close() {
        super.close();
        if (cursor != null) cursor.close();
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    @Override
    public int getCount() {
        // The queue length, not the inner cursor's row count.
        return count;
    }

    @Override
    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    @Override
    public float getFloat(int column) {
        return cursor.getFloat(column);
    }

    @Override
    public int getInt(int column) {
        try {
            return cursor.getInt(column);
        } catch (Exception ex) {
            // A failed read notifies content observers of a change and returns 0.
            onChange(true);
        }
        return 0;
    }

    @Override
    public long getLong(int column) {
        try {
            return cursor.getLong(column);
        } catch (Exception ex) {
            onChange(true);
        }
        return 0;
    }

    @Override
    public short getShort(int column) {
        return cursor.getShort(column);
    }

    @Override
    public String getString(int column) {
        try {
            return cursor.getString(column);
        } catch (Exception ex) {
            onChange(true);
        }
        // Likewise, a failed read gives the empty string.
        return "";
    }

    @Override
    public int getType(int column) {
        return cursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return cursor.isNull(column);
    }
}
