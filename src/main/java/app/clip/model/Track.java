/*
 * Timeline track for Gson, holding a type code plus a media file, a caption or neither, depending
 * on which constructor built it.
 */
package app.clip.model;

import com.google.gson.annotations.SerializedName;

public class Track {

    //-------------------------------------
    // Class Data Members
    //-------------------------------------

    @SerializedName("tpe")
    public int type;

    /**
     * Left null by the caption and type-only constructors; with no SerializedName, Gson uses these
     * field names as JSON keys.
     */
    public MediaFile media;
    public Caption caption;

    //-------------------------------------
    // Constructors
    //-------------------------------------

    public Track(int type, MediaFile media) {
        this.media = media;
        this.type = type;
    }

    public Track(int type, Caption caption) {
        this.caption = caption;
        this.type = type;
    }

    public Track(int type) {
        this.type = type;
    }
}
