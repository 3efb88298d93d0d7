// Stand-in for okhttp3.Response: status, body and headers of a real response.
package http;

import okhttp3.Response;

public final class HttpResponse {
    public final int code;
    public final String message;
    public final HttpResponseBody body;
    private final Response response;

    public HttpResponse(Response response) {
        this.response = response;
        this.code = response.code();
        this.message = response.message();
        this.body = response.body() == null ? null : new HttpResponseBody(response.body());
    }

    public void close() {
        response.close();
    }

    // The header's last value, or null when absent.
    public static String header(String name, HttpResponse response) {
        return response.response.header(name);
    }
}
