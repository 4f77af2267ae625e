package app.clip.fragment

import app.clip.model.Track
import d.e.e.b0.TypeToken

/**
 * Gson needs this subclass to keep the generic list type when reading the cache.
 */
class FolderListType : TypeToken<ArrayList<Track?>?>()
