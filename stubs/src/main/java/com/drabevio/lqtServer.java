/*
 * Stand-in for the lqtjava engine's server. It keeps options per server, reads the registry from
 * <table>.properties files in the knowledge repository folder and runs the Verify process, which
 * normalises each input field; it does no real address processing.
 */
package com.drabevio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class lqtServer {
  private static final String VERSION = "lqtjava stand-in 1.0";

  private File repository;
  private serverStatus status = serverStatus.ssUninitialized;
  private String lastError = "";
  private final Map<String, String> options = new HashMap<String, String>();
  private int lastSession = 0;

  public static lqtServer create() {
    return new lqtServer();
  }

  public static void destroy(lqtServer srv) {
    srv.shutdown();
  }

  public void init(String path) {
    File folder = new File(path);
    if (folder.isDirectory()) {
      repository = folder;
      status = serverStatus.ssOK;
      lastError = "";
    } else {
      repository = null;
      fail(serverStatus.ssInvalidDataDirectory, "Knowledge repository is no folder: " + path);
    }
  }

  public void shutdown() {
    repository = null;
    status = serverStatus.ssUninitialized;
  }

  public serverStatus getStatus() {
    return status;
  }

  public String getLastError() {
    return lastError;
  }

  public String getVersion() {
    return VERSION;
  }

  public String getOption(String name) {
    String value = options.get(name);
    return value == null ? "" : value;
  }

  public void setOption(String name, String value) {
    if (repository == null)
      return;
    options.put(name, value);
    status = serverStatus.ssOK;
  }

  public void log(String msg) {
    if (repository == null)
      return;
    System.err.println(msg);
    status = serverStatus.ssOK;
  }

  public String readRegistry(String table, String key) {
    if (repository == null)
      return "";
    Properties registry = new Properties();
    try (InputStream in = new FileInputStream(new File(repository, table + ".properties"))) {
      registry.load(in);
    } catch (IOException e) {
      fail(serverStatus.ssError, "Registry table not found: " + table);
      return "";
    }
    String value = registry.getProperty(key);
    if (value == null) {
      fail(serverStatus.ssError, "Registry key not found: " + table + "/" + key);
      return "";
    }
    status = serverStatus.ssOK;
    return value;
  }

  public int open() {
    return ++lastSession;
  }

  public void close(int session) {
    // sessions hold no state in the stand-in
  }

  public void process(lqtInputRecord rec, lqtProcessList lst, lqtProcessResult res) {
    if (repository == null) {
      res.status = processStatus.psServerUninitialized;
      return;
    }
    if (rec.fields.isEmpty()) {
      res.status = processStatus.psInvalidInputRecord;
      return;
    }
    for (String type : lst.types) {
      if (!type.equals("Verify")) {
        lastError = "Unknown process type: " + type;
        res.status = processStatus.psError;
        return;
      }
    }
    for (int i = 0; i < lst.types.size(); i++)
      res.addRecord(rec.fields);
    res.status = processStatus.psOK;
  }

  private void fail(serverStatus newStatus, String message) {
    status = newStatus;
    lastError = message;
  }
}
