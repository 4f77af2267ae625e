// Stand-in for the native player engine's stream format (obfuscated name): a(key) reads one "-ui" detail of a track.
package d.c.b.a.a.a;

import java.util.Map;

public class a_2 {
    public final Map<String, String> meta;

    public a_2(Map<String, String> meta) {
        this.meta = meta;
    }

    public String a(String key) {
        return meta == null ? null : meta.get(key);
    }
}
