// Stand-in for the Kotlin runtime's MatchResult over a java.util.regex.Matcher.
package regex;

import java.util.regex.Matcher;

public final class RegexMatchResult {
    public Matcher matcher;
    // Filled lazily by the caller with a text.MatchGroupList.
    public text.MatchGroupList groupValues;
}
