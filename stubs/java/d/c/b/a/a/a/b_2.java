// Stand-in for the native player engine's track info (obfuscated name): a = kind (1 video, 2 audio, 3 timed text,
// 4 subtitle, 5 metadata), b = the stream's details as "-ui" keys, a() = one info line, b() = the language.
package d.c.b.a.a.a;

import java.util.Map;

public class b_2 implements d.c.b.a.a.b.e_2 {
    public int a;
    public Map<String, String> b;
    public String language;

    public b_2(int type, String language, Map<String, String> meta) {
        this.a = type;
        this.language = language;
        this.b = meta;
    }

    public String a() {
        String kind = a == 1 ? "VIDEO" : a == 2 ? "AUDIO" : a == 3 ? "TIMEDTEXT" : a == 4 ? "SUBTITLE" : a == 5 ? "METADATA" : "UNKNOWN";
        String codec = b.get("codec-long-name-ui");
        return codec == null ? kind : kind + ", " + codec;
    }

    public String b() {
        return language == null || language.isEmpty() ? "und" : language;
    }
}
