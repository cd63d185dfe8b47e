/* Stand-in for the lqtjava engine's options of one process. */
package com.drabevio;

import java.util.LinkedHashMap;
import java.util.Map;

public class lqtProcessOptions {
  final Map<String, String> values = new LinkedHashMap<String, String>();

  public static lqtProcessOptions create() {
    return new lqtProcessOptions();
  }

  public static void destroy(lqtProcessOptions opts) {
    opts.values.clear();
  }

  public void set(String key, String value) {
    values.put(key, value);
  }
}
