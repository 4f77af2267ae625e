package playback.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The music service's calls, as the screens make them. The service runs in the app's own process,
 * so Stub is a local binder that hands the service itself to asInterface.
 */
public interface IPlaybackService extends IInterface {

    // queue: open a list at a position (-1 = random start), enqueue with 2 = next or 3 = last
    void open(long[] list, int position) throws RemoteException;

    long[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    void enqueue(long[] list, int action) throws RemoteException;

    /** Removes the queue slots first..last (clamped); (0, MAX_VALUE) clears the queue. */
    int removeTracks(int first, int last) throws RemoteException;

    /** Removes every slot holding one of these ids; returns the number removed. */
    int removeTrackIds(long[] ids) throws RemoteException;

    int removeTrack(long id) throws RemoteException;

    void moveQueueItem(int from, int to) throws RemoteException;

    void setShuffleMode(int mode) throws RemoteException;

    int getShuffleMode() throws RemoteException;

    void setRepeatMode(int mode) throws RemoteException;

    int getRepeatMode() throws RemoteException;

    // transport
    void play() throws RemoteException;

    void pause() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void skipToNext() throws RemoteException;

    void skipToPrevious() throws RemoteException;

    long position() throws RemoteException;

    long duration() throws RemoteException;

    long seek(long pos) throws RemoteException;

    // current track (-1 ids = none)
    long getAudioId() throws RemoteException;

    long getAlbumId() throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getAlbumName() throws RemoteException;

    boolean isFavorite() throws RemoteException;

    void toggleFavorite() throws RemoteException;

    /** Counts media mounts, so a change tells the screens to drop cached art. */
    int getMediaMountedCount() throws RemoteException;

    /** True while the queue plays on a cast device. */
    boolean isCasting() throws RemoteException;

    float getSpeed() throws RemoteException;

    void setSpeed(float speed) throws RemoteException;

    float getPitch() throws RemoteException;

    void setPitch(float pitch) throws RemoteException;

    // audio effects of the current session
    void initEqualizer() throws RemoteException;

    void setEqualizerEnabled(boolean enabled) throws RemoteException;

    void releaseEqualizer() throws RemoteException;

    /** True when the device gives no equalizer. */
    boolean isEqualizerMissing() throws RemoteException;

    int getPresetCount() throws RemoteException;

    String getPresetName(int preset) throws RemoteException;

    void usePreset(int preset) throws RemoteException;

    int getBandCount() throws RemoteException;

    int getBandLevel(int band) throws RemoteException;

    void setBandLevel(int band, int level) throws RemoteException;

    int getCenterFreq(int band) throws RemoteException;

    /** [min, max] band level in millibel. */
    int[] getBandLevelRange() throws RemoteException;

    void setBassBoostStrength(int strength) throws RemoteException;

    void setVirtualizerStrength(int strength) throws RemoteException;

    void setReverb(int preset) throws RemoteException;

    /** Left and right gains. */
    float[] getBalance() throws RemoteException;

    void setBalance(float left, float right) throws RemoteException;

    abstract class Stub extends Binder implements IPlaybackService {
        public static IPlaybackService asInterface(IBinder binder) {
            return binder instanceof IPlaybackService ? (IPlaybackService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
