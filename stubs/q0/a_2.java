// Stand-in for the Kotlin runtime's Function0 (obfuscated name kept by the app's callers).
package q0;

public interface a_2 {
    Object a();
}
