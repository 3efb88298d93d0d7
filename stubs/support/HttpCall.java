// Stand-in for OkHttp's RealCall: runs one request on the wrapped client.
package support;

import http.HttpClient;
import http.HttpResponse;
import java.io.IOException;
import okhttp3.Request;

public final class HttpCall {
    private final HttpClient client;
    private final Request request;

    public HttpCall(HttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public HttpResponse execute() throws IOException {
        return new HttpResponse(client.newCall(request).execute());
    }
}
