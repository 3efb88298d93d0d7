/*
 * Intercepts WebView requests in two ways. Requests to the app's own host are served from bundled
 * assets, using the first registry rule that matches. GET requests to other hosts whose path looks
 * like a playlist, guide or API endpoint are fetched through the activity's OkHttp client and
 * returned with CORS and no-store headers. Anything else returns null, so the WebView loads it
 * itself.
 */
package app.player;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galbero.tv.MainActivity;


import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import kotlin.Pair;
import kotlin.UninitializedPropertyAccessException;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import regex.RegexMatchResult;

import support.AssetPathHandler;

import text.MatchGroupList;

import webassets.AssetHandler;
import webassets.PathRule;
import webassets.PathRuleRegistry;

public final class AssetWebViewClient extends WebViewClient {
    /**
     * Rules scanned in order for the app's own host; each rule's handler supplies the context
     * whose assets are read.
     */
    public final PathRuleRegistry registry;
    public final MainActivity activity;

    public AssetWebViewClient(PathRuleRegistry registry, MainActivity activity) {
        this.registry = registry;
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String host = uri.getHost();
        // A missing host becomes empty, so the string checks below never see null.
        if (host == null) {
            host = "";
        }
        if (host.equals("app.media.example")) {
            for (PathRule rule : (ArrayList<PathRule>) registry.rules) {
                AssetHandler handler = rule.handler;
                if (handler != null) {
                    String pathPrefix = rule.pathPrefix;
                    // A rule matches only over https, with the authority equal to rule.host and
                    // the path starting with pathPrefix; every rule skips plain http.
                    if ((uri.getScheme().equals("http") || ((!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) || !uri.getAuthority().equals(rule.host) || !uri.getPath().startsWith(pathPrefix)) ? null : rule.handler) != null) {
                        // E.g. path "/assets/js/app.js" with prefix "/assets/" leaves "js/app.js".
                        String suffixPath = uri.getPath().replaceFirst(pathPrefix, "");
                        try {
                            AssetPathHandler assetPathHandler = handler.pathHandler;
                            String assetPath = suffixPath;
                            // Asset paths are relative, so one leading slash is dropped:
                            // "/js/app.js" becomes "js/app.js", while a bare "/" is kept.
                            if (assetPath.length() > 1 && assetPath.charAt(0) == '/') {
                                assetPath = assetPath.substring(1);
                            }
                            InputStream assetStream = ((MainActivity) assetPathHandler.context).getAssets().open(assetPath, 2);
                            // Files ending in .svgz are gzip-compressed SVG and are decompressed
                            // so the WebView receives plain SVG bytes.
                            InputStream zippedInputStream = assetPath.endsWith(".svgz") ? new GZIPInputStream(assetStream) : assetStream;
                            String mimeType = AssetPathHandler.guessMimeType(suffixPath);
                            return new WebResourceResponse(mimeType, null, zippedInputStream);
                        } catch (IOException e) {
                            Log.e("WebViewAssetLoader", "Error opening asset path: ".concat(suffixPath), e);
                            // An unreadable asset gets an empty response rather than null, so the
                            // WebView uses it instead of loading the URL itself.
                            return new WebResourceResponse(null, null, null);
                        }
                    }
                }
            }
            return null;
        }
        String method = request.getMethod();
        // Only GET is proxied, and hosts ending in either vendor suffix are always left to the
        // WebView.
        if (!"GET".equals(method) || host.endsWith("vendor.example") || host.endsWith("vendor-alt.example")) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            path = "";
        }
        Locale locale = Locale.ROOT;
        String lowerPath = path.toLowerCase(locale);
        // Only paths naming an API script or an XMLTV guide, or ending in .m3u, .m3u8 or .json,
        // are proxied; matching ignores case, so "/Get.PHP" qualifies.
        if (!StringsKt.contains(lowerPath, "player_api.php", false) && !StringsKt.contains(lowerPath, "get.php", false) && !StringsKt.contains(lowerPath, "xmltv", false) && !lowerPath.endsWith(".m3u") && !lowerPath.endsWith(".m3u8") && !lowerPath.endsWith(".json")) {
            return null;
        }
        Response httpResponse = null;
        try {
            Request.Builder httpRequestBuilder = new Request.Builder();
            String url = uri.toString();
            httpRequestBuilder.url(url);
            httpRequestBuilder.header("User-Agent", "StreamClient/1.0 (Android TV)");
            OkHttpClient httpClient = this.activity.httpClient;
            // An unset client throws here, and the catch below turns that into the same 502 reply
            // as a network failure.
            if (httpClient == null) {
                throw new UninitializedPropertyAccessException("lateinit property http has not been initialized");
            }
            // The call blocks, which is acceptable because WebView calls this method off the UI
            // thread.
            httpResponse = httpClient.newCall(httpRequestBuilder.build()).execute();
            String contentType = httpResponse.header("Content-Type");
            if (contentType == null) {
                contentType = "application/json";
            }
            int separatorIndex = StringsKt.indexOf(contentType, ';', 0, false);
            // E.g. "text/xml; charset=ISO-8859-1" gives mimeType "text/xml" and, below, charset
            // "ISO-8859-1"; a missing or blank type becomes application/json.
            String mediaType = separatorIndex == -1 ? contentType : contentType.substring(0, separatorIndex);
            String mimeType = StringsKt.trim(mediaType).toString();
            if (mimeType.length() == 0) {
                mimeType = "application/json";
            }
            // Group 1 captures the charset value up to the next ';' or whitespace; without a match
            // the charset stays utf-8.
            Matcher matcher = Pattern.compile("charset=([^;\\s]+)", 66).matcher(contentType);
            RegexMatchResult charsetMatch;
            if (!matcher.find(0)) {
                charsetMatch = null;
            } else {
                charsetMatch = new RegexMatchResult();
                charsetMatch.matcher = matcher;
            }
            String charset = "utf-8";
            if (charsetMatch != null) {
                // Group values are created on first use and cached on the match.
                if (charsetMatch.groupValues == null) {
                    charsetMatch.groupValues = new MatchGroupList(charsetMatch);
                }
                charset = (String) ((MatchGroupList) charsetMatch.groupValues).get(1);
            }
            // Marks the reply readable by the app's page origin and not cacheable.
            Map headers = MapsKt.mapOf(new Pair("Access-Control-Allow-Origin", "https://app.media.example"), new Pair("Cache-Control", "no-store"));
            int statusCode = httpResponse.code();
            String reasonPhrase = httpResponse.message();
            // WebResourceResponse rejects an empty reason phrase, which OkHttp gives for HTTP/2; a
            // 404 then reads "Error", a 200 "OK".
            if (reasonPhrase.length() == 0) {
                reasonPhrase = httpResponse.code() < 400 ? "OK" : "Error";
            }
            InputStream bodyStream = null;
            ResponseBody responseBody = httpResponse.body();
            if (responseBody != null) {
                // The body is streamed, not buffered, and the response stays open for the returned
                // stream.
                bodyStream = responseBody.source().inputStream();
            }
            return new WebResourceResponse(mimeType, charset, statusCode, reasonPhrase, headers, bodyStream);
        } catch (Exception e) {
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (Exception ignored) {
                }
            }
            Map<String, String> corsHeaders = Collections.singletonMap("Access-Control-Allow-Origin", "https://app.media.example");
            // The body names only the exception class, e.g. {"error":"SocketTimeoutException"},
            // sent as a 502 gateway error.
            byte[] bytes = ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(Charsets.UTF_8);
            return new WebResourceResponse("application/json", "utf-8", 502, "Bad Gateway", corsHeaders, new ByteArrayInputStream(bytes));
        }
    }
}
