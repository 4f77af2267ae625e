package app.core.lib.trim;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mp.videoplayer.cutter.AudioEditor;

/**
 * Receives the name chosen in NameDialog and starts saving the selection under it.
 */
public class AppSettings extends Handler {

    private final AudioEditor editor;

    public AppSettings(AudioEditor editor) {
        super(Looper.getMainLooper());
        this.editor = editor;
    }

    @Override
    public void handleMessage(Message msg) {
        editor.sourceName = String.valueOf(msg.obj);
        editor.startProcessing();
    }
}
