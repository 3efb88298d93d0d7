// Stand-in for okhttp3.ResponseBody: exposes its okio source.
package http;

import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class HttpResponseBody {
    private final ResponseBody body;

    public HttpResponseBody(ResponseBody body) {
        this.body = body;
    }

    public BufferedSource source() {
        return body.source();
    }
}
