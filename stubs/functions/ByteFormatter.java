// Stand-in for the app's joinToString transform lambda (kind 6: byte as two hex digits).
package functions;

import java.util.function.Function;

public final class ByteFormatter implements Function<Object, CharSequence> {
    private final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence apply(Object o) {
        if (kind == 6) return String.format("%02x", ((Byte) o) & 0xff);
        throw new IllegalStateException("unknown kind " + kind);
    }
}
