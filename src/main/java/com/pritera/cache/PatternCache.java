package com.pritera.cache;

import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * A cache of {@link Pattern} instances, indexed by regex. Limited to 
 * keeping 100 patterns in cache, then removes
 * the least recently used entry when the cache exceeds the limit.
 * 
 */
public final class PatternCache {
  
  /**
   * One cache per filter instance; get and put are synchronized, so it can be shared across
   * threads.
   */
  private LruCache<String, Pattern> cache = new LruCache<String, Pattern>();

  public final Pattern getPattern(String regex) {
    Pattern pattern = cache.get(regex);
    // Two threads missing on the same regex may both compile it; the later put replaces the
    // earlier one, and both results work.
    if (pattern == null) {
        pattern = Pattern.compile(regex);
        cache.put(regex, pattern);
    }
    return pattern;
  }

  private static final class LruCache<K, V>
  {
      private LinkedHashMap<K, V> map;
      int maxSize;
      public LruCache() {
          maxSize = 100;
          // Access order (true) makes get move an entry to the tail, so the eldest entry is the
          // least recently used one. 134 at 0.75 load holds 100 entries without a rehash.
          map = new LinkedHashMap<K, V> (134, 0.75F, true) {
              @Override
              protected final boolean removeEldestEntry(java.util.Map.Entry<K, V> entry) {
                  // Runs after each insert; the 101st distinct regex evicts the least recently
                  // used one, keeping the size at 100.
                  return size() > maxSize;
              }
          };
      }

      public final synchronized V get(K key) {
          return map.get(key);
      }

      public final synchronized void put(K key, V value) {
          map.put(key, value);
      }
  }
}
