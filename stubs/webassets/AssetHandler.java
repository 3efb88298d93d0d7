// Stand-in for androidx.webkit.WebViewAssetLoader.AssetsPathHandler.
package webassets;

/**
 * Has no handle method, unlike androidx's AssetsPathHandler, which opens the asset.
 */
public final class AssetHandler {
    public support.AssetPathHandler pathHandler;

    public AssetHandler() {
    }
}
