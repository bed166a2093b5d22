/*
 * Checks three things: RegexFilter matches a rule's regex against the whole input, an empty regex
 * matches nothing, and PatternCache returns one Pattern object per regex string.
 */
package com.pritera.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritera.match.rules.RuleSet;

import org.junit.Test;

public class RegexFilterTest {

    private static RuleSet.Rule rule(String regex) {
        RuleSet.Rule rule = new RuleSet.Rule();
        rule.regex = regex;
        return rule;
    }

    @Test
    public void matchesTheWholeInputOnly() {
        RegexFilter filter = new RegexFilter();
        assertTrue(filter.matches("NL-0042", rule("NL-\\d+")));
        // Extra characters on either side fail, so matching is whole-string as with
        // Matcher.matches, not find.
        assertFalse(filter.matches("NL-0042x", rule("NL-\\d+")));
        assertFalse(filter.matches("xNL-0042", rule("NL-\\d+")));
    }

    @Test
    public void emptyRegexNeverMatches() {
        assertFalse(new RegexFilter().matches("", rule("")));
    }

    @Test
    public void cacheKeepsOnePatternPerRegex() {
        PatternCache cache = new PatternCache();
        // Identity, not equality, proves the second call reused the cached Pattern.
        assertTrue(cache.getPattern("a+") == cache.getPattern("a+"));
    }
}
