/*
 * Captures the generic ArrayList<Track?> type so Gson can read back the cached folder list.
 */
package app.clip.fragment

import app.clip.model.Track
import com.google.gson.reflect.TypeToken

class FolderListType : TypeToken<ArrayList<Track?>?>()
