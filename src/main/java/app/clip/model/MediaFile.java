/*
 * Describes a media file for Gson under short JSON keys: its path, a frame count, a new flag, a
 * video id and a size in a long. Only the path is final; the other fields can change after
 * construction.
 */
package app.clip.model;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class MediaFile {

    //-------------------------------------
    // Class Data Members
    //-------------------------------------

    @SerializedName("pth")
    public final String path;

    @SerializedName("nw")
    public boolean isNew;

    @SerializedName("cnt")
    public int frameCount;

    @SerializedName("fsze")
    public long fileSize;

    @SerializedName("nvid")
    public long videoId;

    //-------------------------------------
    // Constructors
    //-------------------------------------

    public MediaFile(String fileName, int frameCount, boolean isNew, long videoId, long fileSize) {
        this.path = fileName;
        this.frameCount = frameCount;
        this.isNew = isNew;
        this.videoId = videoId;
        this.fileSize = fileSize;
    }

    //-------------------------------------
    // Getter Methods
    //-------------------------------------

    public String getFileName() {
        try {
            // Takes the last path segment and removes every dot, so "/a/clip.v1.mp4" gives
            // "clipv1mp4"; an exception, such as from a null path, gives "" instead.
            return new File(path).getName().replace(".", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public Long getVideoId() {
        // Boxes the primitive id, so the result is never null.
        return videoId;
    }
}
