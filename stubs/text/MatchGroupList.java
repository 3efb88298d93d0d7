// Stand-in for the Kotlin runtime's MatchResult.groupValues list.
package text;

import java.util.AbstractList;
import regex.RegexMatchResult;

public final class MatchGroupList extends AbstractList<String> {
    private final RegexMatchResult match;

    public MatchGroupList(RegexMatchResult match) {
        this.match = match;
    }

    // A group that did not take part in the match reads as "".
    @Override
    public String get(int i) {
        String value = match.matcher.group(i);
        return value == null ? "" : value;
    }

    @Override
    public int size() {
        return match.matcher.groupCount() + 1;
    }
}
