// Stand-in for the native player engine's player interface under its obfuscated name, with its prepared (e_2)
// and completion (b_3) callbacks; f() gives the track list.
package d.c.b.a.a.b;

import lib.player.media.engine.core.api.PlayerEngine;

public interface b_2 extends PlayerEngine {
    interface e_2 {
        void h(b_2 player);
    }

    interface b_3 {
        void a(b_2 player);
    }

    d.c.b.a.a.b.e_2[] f();
}
