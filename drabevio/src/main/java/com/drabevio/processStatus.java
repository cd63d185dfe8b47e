/*
 * Holds five named status values, each pairing a name that toString returns with an integer code;
 * swigToEnum maps a code back to the shared instance, so callers can compare statuses by reference
 * or by code.
 */
package com.drabevio;

public final class processStatus {
  /**
   * Codes are taken from swigNext in declaration order, so psOK gets 0, psException 1 and so on up
   * to psError at 4.
   */
  public final static processStatus psOK = new processStatus("psOK");
  public final static processStatus psException = new processStatus("psException");
  public final static processStatus psServerUninitialized = new processStatus("psServerUninitialized");
  public final static processStatus psInvalidInputRecord = new processStatus("psInvalidInputRecord");
  public final static processStatus psError = new processStatus("psError");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the code as an array index first and falls back to a scan; for example, 3 returns
   * psInvalidInputRecord directly, while 5 or -1 fails both steps and throws.
   */
  public static processStatus swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + processStatus.class + " with value " + swigValue);
  }

  private processStatus(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private processStatus(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private processStatus(String swigName, processStatus swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static processStatus[] swigValues = { psOK, psException, psServerUninitialized, psInvalidInputRecord, psError };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
