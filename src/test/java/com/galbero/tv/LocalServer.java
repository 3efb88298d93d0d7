/*
 * Serves byte arrays from files, looked up by exact request path, on a loopback HttpServer with a
 * free port. Content-Type comes from types when that map has the path. A Range header gives a 206
 * with the slice and a Content-Range header. wav builds small audio files to serve, url forms
 * request URLs, and close stops the server without delay.
 */
package com.galbero.tv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** An HTTP server on 127.0.0.1 serving files from memory, with byte ranges; other paths give 404. Requests run in parallel. */
public final class LocalServer implements AutoCloseable {
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, String> types = new HashMap<>();
    public final HttpServer server;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int status = 200;
            byte[] body = file == null ? new byte[0] : file;
            if (file == null) {
                status = 404;
            } else if (range != null) {
                // Only the bytes=first-last and bytes=first- forms are read. For bytes=2- on a
                // 10-byte file, the body is bytes 2 to 9, sent with Content-Range bytes 2-9/10.
                String[] span = range.substring("bytes=".length()).split("-");
                int first = Integer.parseInt(span[0]);
                // An end past the file is clamped to the last byte, so bytes=0-99 on 10 bytes
                // gives 0-9.
                int last = span.length > 1 ? Math.min(Integer.parseInt(span[1]), file.length - 1) : file.length - 1;
                body = java.util.Arrays.copyOfRange(file, first, last + 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + file.length);
                status = 206;
            }
            String type = types.get(exchange.getRequestURI().getPath());
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer there is no body, as for a 404 or an empty file.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** A silent mono 16-bit PCM WAV file of the given length at 8 kHz. */
    public static byte[] wav(int millis) {
        // 8000 samples a second at 2 bytes each is 16 bytes a millisecond; 1000 ms gives 16000
        // data bytes after the 44-byte header.
        int data = millis * 16;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The data bytes are never written and stay zero from allocate, which makes the audio
        // silent.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
