// Stand-in for OkHttpClient.Builder: the settings the app sets (timeouts in ms).
package http;

public final class HttpClientBuilder {
    public int connectTimeout;
    public int readTimeout;
    public boolean retryOnConnectionFailure;
}
