/* Stand-in for the lqtjava engine's options of one process; the stand-in's Verify process takes none. */
package com.drabevio;

public class lqtProcessOptions {
  public static lqtProcessOptions create() {
    return new lqtProcessOptions();
  }

  public static void destroy(lqtProcessOptions opts) {
    // holds no state in the stand-in
  }

  public void set(String key, String value) {
    // no process of the stand-in reads options
  }
}
