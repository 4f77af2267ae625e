/*
 * Caption entry for a track, holding its text, how long it lasts and its position, stored by Gson
 * under short JSON keys.
 */
package app.clip.model;

import com.google.gson.annotations.SerializedName;

public class Caption {

    //-------------------------------------
    // Class Data Members
    //-------------------------------------

    @SerializedName("dur")
    public long duration;

    @SerializedName("ind")
    public int index;

    @SerializedName("pat")
    public final String text;

    //-------------------------------------
    // Class Constructors
    //-------------------------------------

    public Caption(String text, long duration, int pos) {
        this.text = text;
        this.duration = duration;
        // The pos argument is kept as index and serialised under "ind".
        index = pos;
    }

}
