// Stand-in for the Kotlin runtime's Pair (obfuscated name kept by the app's callers).
package g0;

public final class a_2 {
    public final Object a;
    public final Object b;

    public a_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
