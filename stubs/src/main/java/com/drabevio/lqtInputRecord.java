/* Stand-in for the lqtjava engine's input record: the fields of one address, in the order they are set. */
package com.drabevio;

import java.util.LinkedHashMap;
import java.util.Map;

public class lqtInputRecord {
  final Map<String, String> fields = new LinkedHashMap<String, String>();

  public static lqtInputRecord create() {
    return new lqtInputRecord();
  }

  public static void destroy(lqtInputRecord rec) {
    rec.fields.clear();
  }

  public void set(String key, String value) {
    fields.put(key, value);
  }
}
