/* Stand-in for the lqtjava engine's process list: the process types to run. */
package com.drabevio;

import java.util.ArrayList;
import java.util.List;

public class lqtProcessList {
  final List<String> types = new ArrayList<String>();

  public static lqtProcessList create() {
    return new lqtProcessList();
  }

  public static void destroy(lqtProcessList lst) {
    lst.types.clear();
  }

  public void add(String type, lqtProcessOptions opts) {
    // the stand-in's only process, Verify, takes no options
    types.add(type);
  }
}
