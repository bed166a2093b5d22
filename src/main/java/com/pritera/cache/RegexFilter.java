package com.pritera.cache;

import com.pritera.match.rules.RuleSet;

import java.util.regex.Matcher;

/**
 * A {@link Filter} implementation that applies regex to the input string, 
 * using {@link java.util.regex.Pattern#matcher(CharSequence)} and 
 * invoking {@link Matcher#lookingAt()} then {@link Matcher#matches()}.
 * 
 */
public final class RegexFilter implements Filter {
  
  private final PatternCache patterns = new PatternCache();

  /**
   * Applies input string to given rule using {@link java.util.regex.Pattern#matcher}.
   */
  @Override
  public final boolean matches(CharSequence input, RuleSet.Rule rule) {
    String regex = rule.regex;
    // An empty regex never matches, so an empty rule cannot accept every input.
    if (regex.length() == 0) {
      return false;
    }
    Matcher matcher = patterns.getPattern(regex).matcher(input);
    // lookingAt rejects early when the start of the input does not match; matches then requires
    // the whole input to match.
    if (!matcher.lookingAt()) {
        return false;
    }
    if (matcher.matches()) {
        return true;
    }
    return false;
  }
}
