// Stand-in for the Kotlin runtime's captured object reference (obfuscated name kept by the app's callers).
package r0;

public final class f_2 {
    public Object b;

    // The callers pass 0; the holder needs nothing from it.
    public f_2(int arity) {
    }
}
