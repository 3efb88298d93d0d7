// Stand-in for the Kotlin runtime's string-concat helper (obfuscated name kept by the app's callers).
package D0;

public final class b_2 {
    public static String a(int n, String s) {
        return s + n;
    }
}
