package com.pritera.cache;

import com.pritera.match.rules.RuleSet;

/**
 * A rule-based filter that matches against input strings.
 * 
 */
public interface Filter {
  
  /**
   * Returns if the node rule matches the input string.
   */
  public boolean matches(CharSequence input, RuleSet.Rule ruleNode);

}
