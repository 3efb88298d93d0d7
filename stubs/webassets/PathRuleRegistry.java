// Stand-in for androidx.webkit.WebViewAssetLoader: the ordered list of path rules.
package webassets;

import java.util.List;

public final class PathRuleRegistry {
    // Holds PathRule items; callers cast it to ArrayList<PathRule>.
    public final List rules;

    public PathRuleRegistry(List rules) {
        this.rules = rules;
    }
}
