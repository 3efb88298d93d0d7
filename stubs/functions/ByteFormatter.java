// Stand-in for the app's joinToString transform lambda (kind 6: byte as two hex digits).
package functions;

import kotlin.jvm.functions.Function1;

public final class ByteFormatter implements Function1<Object, CharSequence> {
    private final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object o) {
        if (kind == 6) return String.format("%02x", ((Byte) o) & 0xff);
        throw new IllegalStateException("unknown kind " + kind);
    }
}
