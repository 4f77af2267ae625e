// Stand-in for the preview seek bar library's preview view interface (obfuscated name), with its change listener a_2:
// a = progress changed, b = tracking started, c = tracking stopped.
package d.d.a.a.a;

public interface f_2 {
    interface a_2 {
        void a(f_2 view, int progress, boolean fromUser);

        void b(f_2 view);

        void c(f_2 view);
    }

    int getProgress();
}
