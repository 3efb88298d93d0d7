// Stand-in for the Kotlin runtime's CharSequence helpers (contains, indexOf, trim).
package text;

public final class StringFunctions {
    public static boolean contains(CharSequence s, CharSequence other) {
        return s.toString().contains(other);
    }

    // defaultsMask 6 means case is not ignored, so this is a plain indexOf.
    public static int indexOf(CharSequence s, char c, int startIndex, int defaultsMask) {
        return s.toString().indexOf(c, startIndex);
    }

    // Trims Character.isWhitespace characters from both ends.
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;
        return s.subSequence(start, end);
    }
}
