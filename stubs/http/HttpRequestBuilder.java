// Stand-in for okhttp3.Request.Builder (url, header, build).
package http;

import okhttp3.Request;

public final class HttpRequestBuilder {
    private final Request.Builder builder = new Request.Builder();

    public HttpRequestBuilder url(String url) {
        builder.url(url);
        return this;
    }

    public HttpRequestBuilder header(String name, String value) {
        builder.header(name, value);
        return this;
    }

    public Request build() {
        return builder.build();
    }
}
