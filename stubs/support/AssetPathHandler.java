// Stand-in for androidx.webkit's AssetHelper: context for opening assets and MIME guessing.
package support;

import android.content.Context;
import java.util.Locale;

public final class AssetPathHandler {
    public Context context;

    // The flags and boolean are accepted as the callers pass them; nothing reads them.
    public AssetPathHandler(int flags, boolean b) {
    }

    // MIME type from the file extension (case-insensitive); unknown or none is text/plain.
    public static String guessMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) return "text/plain";
        switch (path.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "svg": case "svgz": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "txt": return "text/plain";
            case "xml": return "text/xml";
            case "wasm": return "application/wasm";
            case "mp4": return "video/mp4";
            case "m3u8": return "application/vnd.apple.mpegurl";
            default: return "text/plain";
        }
    }
}
