// Stand-in for the native player engine's track-info interface (obfuscated name); d.c.b.a.a.a.b_2 implements it.
package d.c.b.a.a.b;

public interface e_2 {
}
