// Stand-in for the Kotlin runtime's Charsets object.
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextCharsets {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
