/*
 * Subclassing TypeToken with LineList fixes that generic type so Gson can deserialize into it.
 */
package app.video.library;

import app.clip.model.LineList;
import com.google.gson.reflect.TypeToken;

public class PlaylistTypeToken extends TypeToken<LineList>{
}
