/*
 * Tests how the app's WebView request interception answers requests made through
 * AppHarness.request. Before each test a loopback socket server starts; it answers with a status
 * line and headers chosen per call, and echoes the raw request head back as the body. That lets a
 * test check both what the app sent upstream and how it maps status, reason, type, charset and
 * headers. The cases cover assets under the app origin, portal GETs proxied with CORS headers, 502
 * answers naming the exception class, and requests that get null so the WebView handles them.
 */
package com.galbero.tv;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import okhttp3.OkHttpClient;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetWebViewClientTest {
    static final String ORIGIN = "https://app.media.example";
    static final InetAddress LOOP = InetAddress.getLoopbackAddress();
    final AppHarness app = new AppHarness();
    ServerSocket server;
    /**
     * Volatile because the test thread writes it and the server thread reads it for the next
     * connection.
     */
    volatile String head;

    /** Answers every connection with head and, as body, the request's head. */
    @Before
    public void serve() throws IOException {
        // Port 0 picks a free port, and the socket listens only on loopback.
        server = new ServerSocket(0, 50, LOOP);
        Thread t = new Thread(() -> {
            // Each accepted connection gets one answer and is then closed by try-with-resources.
            // An IOException, as when stop() closes the server, ends the thread.
            while (true) try (Socket c = server.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // Reads header lines up to the blank line that ends the head. A request body, if
                // any, is never read.
                String req = "", l;
                while ((l = r.readLine()).length() > 0) req += l + "\n";
                // The echoed head lines, each ended by \n, follow head, a close header and the
                // blank line.
                c.getOutputStream().write((head + "\r\nConnection: close\r\n\r\n" + req).getBytes());
            } catch (IOException e) {
                return;
            }
        });
        // Daemon, so a thread blocked in accept never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    /**
     * Sets what the server sends next, then requests path from it through the app.
     */
    WebResourceResponse get(String path, String head) {
        this.head = head;
        return app.request("GET", "http://127.0.0.1:" + server.getLocalPort() + path);
    }

    static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes());
    }

    @Test
    public void servesAppHostFromAssetsWithTypes() throws Exception {
        Path apk = Files.createTempFile("assets", ".apk");
        apk.toFile().deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(apk))) {
            // Only t.svgz ends in z and is stored gzipped. finish writes the gzip trailer without
            // closing z, which the later entries still need.
            for (String f : new String[] {"t.js", "t.css", "t.json", "t.svg", "t.svgz"}) {
                z.putNextEntry(new ZipEntry("assets/www/" + f));
                OutputStream out = f.endsWith("z") ? new GZIPOutputStream(z) : z;
                out.write(f.getBytes());
                if (out != z) ((GZIPOutputStream) out).finish();
            }
        }
        // The build links src/main/assets only, so the test files come in an extra asset APK.
        app.activity.getAssets().addAssetPath(apk.toString());
        // Pairs of file name and expected type. index.html is not in the temporary APK, so only
        // its type is checked (i > 0). The t.svgz body is compared to the plain name, so it must
        // come back unzipped.
        String[] cases = {"index.html", "text/html", "t.js", "text/javascript", "t.css", "text/css",
                "t.json", "application/json", "t.svg", "image/svg+xml", "t.svgz", "image/svg+xml"};
        for (int i = 0; i < cases.length; i += 2) {
            WebResourceResponse r = app.request("GET", ORIGIN + "/www/" + cases[i]);
            assertEquals(cases[i + 1], r.getMimeType());
            if (i > 0) assertEquals(cases[i], body(r));
        }
        // A missing asset still gets a response, but its data is null.
        assertNull(app.request("GET", ORIGIN + "/www/none.js").getData());
        // Plain http on the app host, and any other host, give null and leave the request to the
        // WebView.
        assertNull(app.request("GET", "http://app.media.example/www/index.html"));
        assertNull(app.request("GET", "https://other.example/www/index.html"));
    }

    @Test
    public void fetchesPortalGetThroughAppClientWithCors() throws Exception {
        // A 207 with a custom reason and a mixed-case Charset parameter shows that status, reason,
        // type and charset pass through as sent.
        WebResourceResponse r = get("/Player_API.php?a=1", "HTTP/1.1 207 Fine Thanks\r\nContent-Type: text/plain; Charset=ISO-8859-1");
        assertEquals(207, r.getStatusCode());
        assertEquals("Fine Thanks", r.getReasonPhrase());
        assertEquals("text/plain", r.getMimeType());
        assertEquals("ISO-8859-1", r.getEncoding());
        // Only these two headers come back; the server's Content-Type and Connection headers are
        // not copied.
        assertEquals(Map.of("Access-Control-Allow-Origin", ORIGIN, "Cache-Control", "no-store"), r.getResponseHeaders());
        String sent = body(r);
        // The echoed head shows that the request line kept the path and query, and that the app's
        // client set its own User-Agent.
        assertTrue(sent, sent.startsWith("GET /Player_API.php?a=1 ") && sent.contains("\nUser-Agent: StreamClient/1.0 (Android TV)\n"));
    }

    @Test
    public void portalPathsContentTypeAndEmptyReasonRules() throws Exception {
        // Each of these mixed-case paths is proxied; a null answer would throw here.
        for (String p : new String[] {"/x/GET.PHP", "/epg/XmlTv", "/l.M3U", "/l.m3u8", "/d.Json"})
            assertEquals(p, 200, get(p, "HTTP/1.1 200 OK").getStatusCode());
        String[] cases = { // status line and Content-Type, then type, charset, reason
            "HTTP/1.1 200 ", "application/json", "utf-8", "OK",
            "HTTP/1.1 400 \r\nContent-Type: ", "application/json", "utf-8", "Error",
            "HTTP/1.1 299 \r\nContent-Type: ;charset=latin1", "application/json", "latin1", "OK",
            "HTTP/1.1 200 OK\r\nContent-Type: text/csv ;CHARSET=utf-16;x=1", "text/csv", "utf-16", "OK"};
        // For example, a missing Content-Type gives application/json with utf-8. An empty reason
        // becomes OK for 200 and 299 but Error for 400. A type such as "text/csv " is cut at ';'
        // and trimmed, and CHARSET is read whatever its case.
        for (int i = 0; i < cases.length; i += 4) {
            WebResourceResponse r = get("/get.php", cases[i]);
            assertEquals(cases[i + 1], r.getMimeType());
            assertEquals(cases[i + 2], r.getEncoding());
            assertEquals(cases[i + 3], r.getReasonPhrase());
        }
    }

    @Test
    public void failuresAnswerBadGatewayWithExceptionClass() throws Exception {
        // Binding and then closing a socket leaves a port with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, LOOP);
        closed.close();
        assertBadGateway("ConnectException", app.request("GET", "http://127.0.0.1:" + closed.getLocalPort() + "/get.php"));
        // The silent socket takes connections into its backlog but never answers, so the 300 ms
        // read timeout of the replaced client fires.
        try (ServerSocket silent = new ServerSocket(0, 1, LOOP)) {
            app.activity.httpClient = new OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build();
            assertBadGateway("SocketTimeoutException", app.request("GET", "http://127.0.0.1:" + silent.getLocalPort() + "/get.php"));
        }
        assertBadGateway("IllegalArgumentException", get("/get.php", "HTTP/1.1 300 Choose"));
        // Without a client, the app's access fails with UninitializedPropertyAccessException, and
        // that too becomes a 502.
        app.activity.httpClient = null;
        assertBadGateway("UninitializedPropertyAccessException", get("/get.php", "HTTP/1.1 200 OK"));
    }

    /**
     * A failure carries only the CORS header, with no Cache-Control, and a JSON body holding the
     * exception's simple class name.
     */
    static void assertBadGateway(String error, WebResourceResponse r) throws IOException {
        assertEquals(502, r.getStatusCode());
        assertEquals("Bad Gateway", r.getReasonPhrase());
        assertEquals(Map.of("Access-Control-Allow-Origin", ORIGIN), r.getResponseHeaders());
        assertEquals("{\"error\":\"" + error + "\"}", body(r));
    }

    @Test
    public void postsVendorHostsAndOtherPathsAreLeftToWebView() {
        // A POST to a portal path, a path ending in .mp4, and portal paths on other hosts all give
        // null.
        assertNull(app.request("POST", "http://127.0.0.1:" + server.getLocalPort() + "/player_api.php"));
        assertNull(get("/video.mp4", "HTTP/1.1 200 OK"));
        assertNull(app.request("GET", "https://cdn.vendor.example/player_api.php"));
        assertNull(app.request("GET", "http://vendor-alt.example/list.m3u8"));
    }
}
