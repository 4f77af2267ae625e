package app.clip.model;

import java.util.Locale;

/**
 * Model that contains an index and a source.
 */
public class IndexedEntry {

    public final int index;
    public final d.c.b.a.a.b.e_2 source;

    public IndexedEntry(int index, d.c.b.a.a.b.e_2 source) {
        this.index = index;
        this.source = source;
        // the formatted label is not kept
        String.format(Locale.US, "# %d: %s", index, ((d.c.b.a.a.a.b_2) source).a());
    }
}
