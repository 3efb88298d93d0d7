// Stand-in for androidx.webkit.WebViewAssetLoader's PathMatcher: host, path prefix and handler.
package webassets;

public final class PathRule {
    public final String host = "app.media.example";
    public final String pathPrefix;
    public final AssetHandler handler;

    public PathRule(String pathPrefix, AssetHandler handler) {
        this.pathPrefix = pathPrefix;
        this.handler = handler;
    }
}
