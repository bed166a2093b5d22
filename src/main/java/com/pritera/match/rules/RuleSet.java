package com.pritera.match.rules;

/**
 * A set of match rules; each rule holds the regex that a {@link com.pritera.cache.Filter} applies
 * to its input.
 */
public final class RuleSet {

  /**
   * One rule; its public regex field is mutable and stays null until set.
   */
  public static final class Rule {
    public String regex;
  }
}
