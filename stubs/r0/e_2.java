// Stand-in for the Kotlin runtime's captured long reference (obfuscated name kept by the app's callers).
package r0;

public final class e_2 {
    public long a;
}
