/* Stand-in for the lqtjava engine's process result: one record of fields per process run, with a status for each field. */
package com.drabevio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class lqtProcessResult {
  processStatus status = processStatus.psOK;
  final List<Map<String, String>> values = new ArrayList<Map<String, String>>();
  final List<Map<String, fieldStatus>> statuses = new ArrayList<Map<String, fieldStatus>>();

  public static lqtProcessResult create() {
    return new lqtProcessResult();
  }

  public static void destroy(lqtProcessResult res) {
    res.values.clear();
    res.statuses.clear();
  }

  void addRecord(Map<String, String> fields) {
    Map<String, String> recordValues = new LinkedHashMap<String, String>();
    Map<String, fieldStatus> recordStatuses = new LinkedHashMap<String, fieldStatus>();
    for (Map.Entry<String, String> field : fields.entrySet()) {
      String verified = field.getValue().trim().replaceAll("\\s+", " ").toUpperCase();
      recordValues.put(field.getKey(), verified);
      recordStatuses.put(field.getKey(), verified.equals(field.getValue()) ? fieldStatus.fsUnchanged : fieldStatus.fsCorrected);
    }
    values.add(recordValues);
    statuses.add(recordStatuses);
  }

  public processStatus getStatus() {
    return status;
  }

  public int getCount() {
    return values.size();
  }

  public int getFieldCount(int i) {
    return values.get(i).size();
  }

  public String getFieldName(int i, int j) {
    return new ArrayList<String>(values.get(i).keySet()).get(j);
  }

  public String getField(int i, int j) {
    return values.get(i).get(getFieldName(i, j));
  }

  public fieldStatus getFieldStatus(int i, String name) {
    return statuses.get(i).get(name);
  }

  public int getFieldConfidence(int i, String name) {
    return 0;
  }

  public String getFieldInfo(int i, String name) {
    return "";
  }

  public float getFieldMatchscore(int i, String name) {
    return 0;
  }
}
