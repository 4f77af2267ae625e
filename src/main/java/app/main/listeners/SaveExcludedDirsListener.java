/*
 * Dialog button handler that stores the excluded directory list as JSON in hidden preferences and
 * then notifies EventBus subscribers with the "filedel" event.
 */
package app.main.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.clip.model.PathList;
import app.util.AppUtils;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class SaveExcludedDirsListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final ArrayList excludedList;

    public SaveExcludedDirsListener(Context context, ArrayList excludedList) {
        this.context = context;
        this.excludedList = excludedList;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = this.context.getSharedPreferences(AppUtils.hiddenPrefix, 0);
        PathList pathList = new PathList(this.excludedList);
        String json = new Gson().toJson(pathList);
        // commit() writes synchronously, so the saved list is stored before the event is posted
        // and any listener that reads the key sees the new value.
        prefs.edit().putString("key_exclud_vid_dirv1", json).commit();
        EventBus.getDefault().post("filedel");
    }
}
