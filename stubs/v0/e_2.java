// Stand-in for the Kotlin runtime's CharSequence.contains (obfuscated name kept by the app's callers).
package v0;

public final class e_2 {
    public static boolean d0(CharSequence s, CharSequence other) {
        return text.StringFunctions.contains(s, other);
    }
}
