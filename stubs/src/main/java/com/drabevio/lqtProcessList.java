/* Stand-in for the lqtjava engine's process list: the process types to run, each with its own copy of its options. */
package com.drabevio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class lqtProcessList {
  final List<String> types = new ArrayList<String>();
  final List<Map<String, String>> options = new ArrayList<Map<String, String>>();

  public static lqtProcessList create() {
    return new lqtProcessList();
  }

  public static void destroy(lqtProcessList lst) {
    lst.types.clear();
    lst.options.clear();
  }

  public void add(String type, lqtProcessOptions opts) {
    types.add(type);
    options.add(new LinkedHashMap<String, String>(opts.values));
  }
}
