/* Stand-in for the lqtjava engine's field status: whether processing left a field's value as it was. */
package com.drabevio;

public enum fieldStatus {
  fsUnchanged(10),
  fsCorrected(11);

  private final int swigValue;

  fieldStatus(int swigValue) {
    this.swigValue = swigValue;
  }

  public int swigValue() {
    return swigValue;
  }
}
