/*
 * Captures the generic type ArrayList<Track> so Gson can deserialize the cached folder list.
 */
package app.clip.fragment;

import java.util.ArrayList;

import app.clip.model.Track;
import com.google.gson.reflect.TypeToken;

public class LockedFolderListType extends TypeToken<ArrayList<Track>>{
    public LockedFolderListType(Constants fragment) {}
}
