// Stand-in for OkHttpClient: wraps a real okhttp3.OkHttpClient built from HttpClientBuilder.
package http;

import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class HttpClient implements Call.Factory {
    private final OkHttpClient client;

    public HttpClient(HttpClientBuilder b) {
        client = new OkHttpClient.Builder()
                .connectTimeout(b.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(b.readTimeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(b.retryOnConnectionFailure)
                .build();
    }

    @Override
    public Call newCall(Request request) {
        return client.newCall(request);
    }
}
