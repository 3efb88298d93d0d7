// Stand-in for the Kotlin runtime's null-check helpers (obfuscated name kept by the app's callers).
package r0;

public final class c_2 {
    public static boolean a(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    // Checks a value returned by a platform call.
    public static void d(String name, Object value) {
        if (value == null) throw new NullPointerException(name + " must not be null");
    }

    // Checks a parameter declared non-null.
    public static void e(String name, Object value) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
