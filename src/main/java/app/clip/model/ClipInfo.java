/*
 * Holds a title, subtitle and description, with getters that turn a null into an empty string.
 */
package app.clip.model;

public class ClipInfo {
    public final String title, description, subtitle;

    public ClipInfo(String title, String subtitle, String description) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public String getLabel() {
        // A subtitle of "2" gives the label "2x"; null gives "".
        return subtitle != null ? (subtitle + 'x') : "";
    }
}
