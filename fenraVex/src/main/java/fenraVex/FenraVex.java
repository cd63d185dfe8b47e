/*
 * Wraps a native server library behind methods that take JSON input and return JSON strings.
 * Servers are created under random numeric string IDs and kept in two shared static maps: one
 * holds the native handle and one holds a lock object per ID. An instance is bound to one ID
 * either by the constructor, which needs an ID that create already registered, or by create itself
 * when options are passed. destroy, setOptions, log, readRegistry and process lock on the ID's
 * object, recheck that the server exists, call the native method, and report "OK" or the server's
 * status and last error. deparam turns flat request parameters with bracketed names into nested
 * JSON, and process runs a list of named steps on one input record and returns per-field results.
 */
package fenraVex;

import com.drabevio.lqtInputRecord;
import com.drabevio.lqtProcessList;
import com.drabevio.lqtProcessOptions;
import com.drabevio.lqtProcessResult;
import com.drabevio.lqtServer;
import com.drabevio.processStatus;
import com.drabevio.serverStatus;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenraVex {
    static {
        // Runs once when the class is first initialized, so the native library is loaded before
        // any wrapper type is used.
        System.loadLibrary("lqtjava");
    }
    /**
     * Shared by every instance and thread; an ID is usable by the constructor and the locking
     * methods only while it has an entry here.
     */
    static ConcurrentHashMap<String, lqtServer> lqtServerMap = new ConcurrentHashMap<String, lqtServer>();
    /**
     * One monitor object per server ID. Its entry is created first in create, so having an entry
     * here reserves the ID even before the server is registered.
     */
    static ConcurrentHashMap<String, Object> serverLockMap = new ConcurrentHashMap<String, Object>();
    /**
     * Holds the last random number drawn by create; only the local id string is used afterwards.
     */
    static int currServerId = 0;
    private static final SecureRandom serverIdRandom = new SecureRandom();
    /**
     * Both stay null for an instance built with the no-argument constructor until create receives
     * options.
     */
    private String serverId;
    private lqtServer srv;

    public FenraVex() {};

    /**
     * Binds this instance to an already-created server; an unknown ID throws instead of leaving
     * the fields null.
     */
    public FenraVex(String id) throws InvalidServerIdException {
        if(lqtServerMap.containsKey(id)) {
            serverId = id;
            srv = lqtServerMap.get(id);
        }
        else {
            throw new InvalidServerIdException("Server ID (" + id + ") not exist.");
        }
    }

    public String getTotalStatus() throws Exception {
        // Builds one JSON key per registered ID from the shared map, with the native handles as
        // values.
        JSONObject result = new JSONObject(lqtServerMap);
        return result.toString();
    }

    public String create(JSONObject createServerObj) throws JSONException {
        JSONObject result = new JSONObject();
        try{
            String id = "";
            do {
                // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646; for example 12345 becomes the
                // ID "12345". The loop repeats until putIfAbsent returns null, meaning no lock
                // entry existed and this call reserved the ID.
                currServerId = serverIdRandom.nextInt(Integer.MAX_VALUE);
                id = Integer.toString(currServerId);
            }
            while(serverLockMap.putIfAbsent(id, new Object()) != null);
            // Also rejects an ID that is already in the server map, even though its lock entry was
            // just added.
            if(lqtServerMap.containsKey(id)) {
                throw new InvalidServerIdException("Server ID already exists.");
            }
            // The server is registered before init and before options are set, because setOptions
            // checks lqtServerMap for serverId.
            lqtServer srv = lqtServer.create();
            lqtServerMap.put(id, srv);
            
            // The path is required. Without it, the new server is destroyed and both map entries
            // are removed, which frees the ID. The thrown exception is then reported as status
            // "error" by the catch below.
            if(createServerObj.has("path")) {
                // path is in the required parameters
                srv.init(createServerObj.getString("path"));
            }
            else {
                // remove this new server
                lqtServer.destroy(srv);
                lqtServerMap.remove(id);
                serverLockMap.remove(id);
                throw new Exception("Global Knowledge Repository path not set.");
            }
            // setOptions works on this instance's serverId and srv, so both are bound to the new
            // ID first. Its returned JSON is discarded, and the outcome is read from srv.getStatus
            // below.
            if(createServerObj.has("lqtServerOptions")) {
                // put into serverId and srv and use setOptions
                serverId = id;
                this.srv = lqtServerMap.get(id);

                setOptions(createServerObj.getJSONObject("lqtServerOptions"));
            }
            
            // Statuses are compared by their native integer values. On any non-OK status, the
            // error is reported and the server and its ID are removed again, so a failed create
            // leaves no entry in either map.
            if(srv.getStatus().swigValue() == serverStatus.ssOK.swigValue()) {
                result.put("status","OK");
                result.put("ServerId", id);
            }
            else {
                result.put("status", srv.getStatus().toString());
                result.put("ErrorMessage", srv.getLastError().toString());
                lqtServer.destroy(srv);
                lqtServerMap.remove(id);
                serverLockMap.remove(id);
            }
        }
        catch(Exception e) {
            // Catches the missing-path case as well as JSON and native failures. The exception
            // object itself is stored as ErrorMessage.
            System.out.println("Exception: " + e);
            result.put("status","error");
            result.put("ErrorMessage", e);
            
        }
        return result.toString();
    }

    public String destroy() {
        JSONObject result = new JSONObject();
        try {
            // Locking on the per-ID object serializes destroy with the other locking calls for the
            // same server. If serverId has no lock entry, get returns null and synchronized throws
            // NullPointerException, which is reported as an error below.
            synchronized(serverLockMap.get(serverId)) {
                if(lqtServerMap.containsKey(serverId)) {
                    // Shuts the server down before destroying its handle, then removes both
                    // entries so the ID can be drawn again by create.
                    lqtServerMap.get(serverId).shutdown();
                    lqtServer.destroy(lqtServerMap.get(serverId));
                    lqtServerMap.remove(serverId);
                    serverLockMap.remove(serverId);
                    result.put("status", "OK");
                }
                else {
                    throw new InvalidServerIdException("Server ID not exist.");
                }
            }
        }
        catch(Exception e) {
            System.out.println("Exception: " + e);
            // Builds the error JSON by hand. JSONObject.quote escapes the message so the string
            // stays valid JSON.
            return "{\"status\": \"error\", \"ErrorMessage\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        
        return result.toString();
    }

    /**
     * Reads status without locking or checking the map. Any exception leaves result empty, so the
     * caller gets "{}".
     */
    public String getStatus() {
        JSONObject result = new JSONObject();
        try {
            String message = srv.getStatus().toString();
            result.put("status", "OK");
            result.put("ServerStatus", message);
        }
        catch(Exception e) {
            System.out.println("Exception: " + e);
        }
        return result.toString();
    }

    public String getLastError() {
        JSONObject result = new JSONObject();
        try {
            String message = srv.getLastError();
            // The last error text is returned under LastError only while the status is OK.
            // Otherwise the status name and error message are returned, as in the other methods.
            if(srv.getStatus().swigValue() == serverStatus.ssOK.swigValue()){
                result.put("status", "OK");
                result.put("LastError", message);
            } else {
                result.put("status", srv.getStatus().toString());
                result.put("ErrorMessage", srv.getLastError().toString());
            }
        }
        catch(Exception e) {
            System.out.println("Exception: " + e);
        }
        return result.toString();
    }

    public String getVersion() {
        System.out.println("test println");
        System.out.format("test format");

        JSONObject result = new JSONObject();
        try {
            // Returns the version string only when the server status is OK afterwards. As with
            // getStatus, an exception yields "{}".
            String message = srv.getVersion();
            if(srv.getStatus().swigValue() == serverStatus.ssOK.swigValue()){
                result.put("status", "OK");
                result.put("Version", message);
            } else {
                result.put("status", srv.getStatus().toString());
                result.put("ErrorMessage", srv.getLastError().toString());
            }
        }
        catch(Exception e) {
            System.out.println("Exception: " + e);
        }
        return result.toString();
    }

    /**
     * Reads one option by name without locking; a non-OK status after the call is reported instead
     * of the value.
     */
    public String getOption(String optionName){
        JSONObject result = new JSONObject();
        try {
            String message = srv.getOption(optionName);
            if(srv.getStatus().swigValue() == serverStatus.ssOK.swigValue()){
                result.put("status", "OK");
                result.put("OptionValue", message);
            } else {
                result.put("status", srv.getStatus().toString());
                result.put("ErrorMessage", srv.getLastError().toString());
            }
        }
        catch(Exception e) {
            System.out.println("Exception: " + e);
        }
        return result.toString();
    }

    public String setOptions(JSONObject lqtServerOptionsObj) {
        JSONObject result = new JSONObject();
        try {
            // A missing lock entry or server ID ends in the catch below, which only prints the
            // error, so the caller receives "{}".
            synchronized(serverLockMap.get(serverId)) {
                if(!lqtServerMap.containsKey(serverId))
                    throw new InvalidServerIdException("Server ID not exist.");
                // Applies every key/value pair in the JSON object's key order. The server status
                // is checked only once, after all options are set.
                Iterator iter = lqtServerOptionsObj.keys();
                while(iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = lqtServerOptionsObj.getString(key);

                    srv.setOption(key, value);
                }
                if(srv.getStatus().swigValue() == serverStatus.ssOK.swigValue()){
                    result.put("status", "OK");
                }
                else {
                    result.put("status", srv.getStatus().toString());
                    result.put("ErrorMessage", srv.getLastError().toString());
                }
            }
        }
        catch(Exception e) {
            System.out.println("Exception: " + e);
        }

        return result.toString();
    }

    public String log(JSONObject lqtServerLogObj) {
        JSONObject result = new JSONObject();
        try {
            synchronized(serverLockMap.get(serverId)) {
                if(!lqtServerMap.containsKey(serverId))
                    throw new InvalidServerIdException("Server ID not exist.");
                // Requires a "msg" string; if it is absent, getString throws JSONException and the
                // result is "{}".
                srv.log(lqtServerLogObj.getString("msg"));
                if(srv.getStatus().swigValue() == serverStatus.ssOK.swigValue()){
                    result.put("status", "OK");
                }
                else {
                    result.put("status", srv.getStatus().toString());
                    result.put("ErrorMessage", srv.getLastError().toString());
                }
            }
        }
        catch(Exception e) {
            System.out.println("Exception: " + e);
        }
        return result.toString();
    }

    public String readRegistry(String tableName, String key) {
        JSONObject result = new JSONObject();
        try {
            synchronized(serverLockMap.get(serverId)) {
                if(!lqtServerMap.containsKey(serverId))
                    throw new InvalidServerIdException("Server ID not exist.");
                // The registry content is returned under "content" only when the status after the
                // read is OK.
                String content = srv.readRegistry(tableName, key);
                if(srv.getStatus().swigValue() == serverStatus.ssOK.swigValue()){
                    result.put("status", "OK");
                    result.put("content", content);
                }
                else {
                    result.put("status", srv.getStatus().toString());
                    result.put("ErrorMessage", srv.getLastError().toString());
                }
            }
        }
        catch(Exception e) {
            System.out.println("Exception: " + e);
        }
        return result.toString();
    }

    /**
     * Consumes keyList from the front, one level per call, and merges into any existing structure.
     * For example, ["a","b"] with "v" gives {"a":{"b":"v"}}, a later ["a","c"] with "w" adds c
     * beside b, and ["a",""] with "v" gives {"a":["v"]}.
     */
    private JSONObject deparamGetObj(JSONObject result, ArrayList<String> keyList, String value) {
        try {
            // The head key is read before removal, because it names the slot filled at this level.
            String currKey = keyList.get(0);
            
            if (keyList.size()>=2) {
                String nextKey = keyList.get(1);
                
                // After removal, nextKey is the head for the recursive call, so each level sees
                // its own key at index 0.
                keyList.remove(0);
                // an empty next key ("[]") means the value goes into an array
                if (nextKey.equals("")) {
                    JSONArray subResult = new JSONArray();
                    JSONArray newSubResult = new JSONArray();
                    // An existing array under the same prefix is reused, so its elements are kept.
                    // If the existing value is not an array, getJSONArray throws; the catch prints
                    // the error and result is returned without this value.
                    if (result.has(currKey)) {
                        subResult = result.getJSONArray(currKey);
                        newSubResult = deparamGetObj(subResult, keyList, value);
                        result.remove(currKey);
                        result.put(currKey, newSubResult);
                    }
                    else {
                        newSubResult = deparamGetObj(subResult, keyList, value);
                        result.put(currKey, newSubResult);
                    }
                }
                else {
                    JSONObject subResult = new JSONObject();
                    JSONObject newSubResult = new JSONObject();
                    // Same merge as for arrays, so sibling keys such as a[b] and a[c] end up in
                    // one object.
                    if (result.has(currKey)) {
                        subResult = result.getJSONObject(currKey);
                        newSubResult = deparamGetObj(subResult, keyList, value);
                        result.remove(currKey);
                        result.put(currKey, newSubResult);
                    }
                    else {
                        newSubResult = deparamGetObj(subResult, keyList, value);
                        result.put(currKey, newSubResult);
                    }                
                }
            }
            else {
                // Only one key is left, so the value is stored directly and overwrites anything
                // already under currKey.
                result.put(currKey, value);
            }
        }
        catch(Exception e) {
            System.out.println("Exception: [deparamGetObj-obj] " + e);
        }
        return result;
    }

    /**
     * Array positions are implicit, so the head key is never read and each call appends one new
     * element. Nothing in an existing element is looked up. For example, a[][b]=v reaches here
     * with ["","b"] and appends {"b":"v"}, giving {"a":[{"b":"v"}]}.
     */
    private JSONArray deparamGetObj(JSONArray result, ArrayList<String> keyList, String value) {
        try {
            if (keyList.size()>=2) {
                String nextKey = keyList.get(1);
                
                keyList.remove(0);
                if (nextKey.equals("")) {
                    result.put(deparamGetObj(new JSONArray(), keyList, value));
                }
                else {
                    result.put(deparamGetObj(new JSONObject(), keyList, value));
                }
            }
            else {
                // The last key is the empty one from "[]", so the value itself is appended.
                result.put(value);
            }
        }
        catch(Exception e) {
            System.out.println("Exception: [deparamGetObj-array] " + e);
        }
        return result;
    }
    
    /**
     * Only the first value of each parameter is used. An empty value array throws, and the outer
     * catch then returns whatever was built from the keys handled before it.
     */
    public JSONObject deparam(Map<String, String[]> requestObj) {
        JSONObject result = new JSONObject();
        try {
            Set<String> keySet = requestObj.keySet();
            Iterator<String> iter = keySet.iterator();
            String key, value;
            while(iter.hasNext()) {
                key = iter.next();
                value = requestObj.get(key)[0];
                int startPos = key.indexOf("[");
                if (startPos>=0) {
                    // turn "a[b][c]" into "a][b][c" so it splits into a, b, c
                    String keys = key.substring(0,startPos) + "]" + key.substring(startPos, key.lastIndexOf("]"));
                    // The -1 limit keeps the trailing empty string. Without it, "a[]" would split
                    // to just "a" and be stored as a plain value instead of an array.
                    String keyArr[] = keys.split("\\]\\[", -1);
                    
                    ArrayList<String> keyList = new ArrayList<String>(Arrays.asList(keyArr));
                    result = deparamGetObj(result, keyList, value);
                }
                else {
                    // A name without brackets stays a flat string value.
                    result.put(key, value);
                }
            }
        }
        catch(Exception e) {
            System.out.println("Exception: [deparam] " + e);
        }
        return result;
    }

    public String process(JSONObject requestObj) {
        String jsonOutput = new String();
        JSONObject result = new JSONObject();
        try {
            synchronized(serverLockMap.get(serverId)) {
                if(!lqtServerMap.containsKey(serverId))
                    throw new InvalidServerIdException("Server ID not exist.");
                
                // The session is opened inside the lock and closed in the cleanup after the inner
                // try, together with the three native objects created below.
                int session = srv.open();
                JSONObject lqtServerOptionsObj = new JSONObject();
                
                // These options are set on srv itself, the same way setOptions sets them, before
                // the input record is built.
                if(requestObj.has("lqtServerOptions")) {
                    lqtServerOptionsObj = requestObj.getJSONObject("lqtServerOptions");
                    Iterator iter = lqtServerOptionsObj.keys();
                    while(iter.hasNext()) {
                        String key = (String) iter.next();
                        String value = lqtServerOptionsObj.getString(key);

                        srv.setOption(key, value);
                    }
                }
                // Create input record
                lqtInputRecord rec = lqtInputRecord.create();
                // Create result object
                lqtProcessResult res = lqtProcessResult.create();
                // Create process list and add entry
                lqtProcessList lst = lqtProcessList.create();
                // Errors while building the record or the step list, or while reading results, are
                // caught here. Their output becomes an error JSON, and the cleanup after this
                // block still runs.
                try {
                    JSONObject lqtInputRecordObj= new JSONObject();

                    if (requestObj.has("lqtInputRecord")) {
                        lqtInputRecordObj = requestObj.getJSONObject("lqtInputRecord");
                        Iterator iter = lqtInputRecordObj.keys();
                        while(iter.hasNext()) {
                            String key = (String) iter.next();
                            String value = lqtInputRecordObj.getString(key);
                           
                            rec.set(key, value);
                        }
                    }
                    // Three forms are accepted and normalized to an object keyed "0" to "n-1". A
                    // single object with "type" becomes {"0":obj}. An object without "type" must
                    // already be keyed that way. An array [x,y] becomes {"0":x,"1":y}. Any other
                    // value type leaves the length 0, so no steps are added.
                    if (requestObj.has("lqtProcessList")) {
                        Object tempProcessList = requestObj.get("lqtProcessList");
                        JSONObject lqtProcessListObj = new JSONObject();
                        int processListLength = 0;
                        if (tempProcessList instanceof JSONObject) {
                            JSONObject lqtProcessObj = (JSONObject) tempProcessList;
                            if (lqtProcessObj.has("type")) {
                                // single process object
                                lqtProcessListObj.put("0", tempProcessList);
                                processListLength = 1;
                            }
                            else {
                                // object of process objects keyed by index
                                lqtProcessListObj = lqtProcessObj;
                                // The length counts all keys, so an object whose keys are not
                                // exactly "0".."n-1" makes getJSONObject below throw. The result
                                // is an error JSON.
                                processListLength = lqtProcessListObj.length();
                            }
                        }
                        else if (tempProcessList instanceof JSONArray) {
                            // array of process objects
                            JSONArray lqtProcessListArray = (JSONArray) tempProcessList;
                            processListLength = lqtProcessListArray.length();
                            for (int i=0; i<processListLength; i++) {
                                JSONObject tempLqtProcess = lqtProcessListArray.getJSONObject(i);
                                lqtProcessListObj.put(Integer.toString(i), tempLqtProcess);
                            }
                        }    
                        // Each step gets fresh options, which are destroyed right after use. An
                        // entry without "type" is skipped, but its options are still created and
                        // destroyed.
                        for (int i=0; i<processListLength; i++) {
                            lqtProcessOptions opts = lqtProcessOptions.create();
                            JSONObject lqtProcessObj = lqtProcessListObj.getJSONObject(Integer.toString(i));
                            if (lqtProcessObj.has("lqtProcessOptions")) {
                                JSONObject lqtProcessOptionsObj = lqtProcessObj.getJSONObject("lqtProcessOptions");
                                Iterator iter = lqtProcessOptionsObj.keys();
                                while(iter.hasNext()) {
                                    String key = (String) iter.next();
                                    String value = lqtProcessOptionsObj.getString(key);
                                    
                                    opts.set(key, value);
                                }
                            }
                            if (lqtProcessObj.has("type")) {
                                lst.add(lqtProcessObj.getString("type"), opts);
                            }
                            lqtProcessOptions.destroy(opts);
                        }
                    }
                    else {
                        // Default
                        lqtProcessOptions opts = lqtProcessOptions.create();
                        // Add process Verify
                        lst.add("Verify", opts);
                        lqtProcessOptions.destroy(opts);
                    }

                    // Perform processing
                    srv.process(rec, lst, res);

                    JSONObject output = new JSONObject();
                    // On success, each result record becomes one JSON object in "results", keyed
                    // by field name.
                    if(res.getStatus().swigValue() == processStatus.psOK.swigValue()) {
                        JSONArray results = new JSONArray();
                        for (int i=0; i<res.getCount(); i++) {
                            JSONObject location = new JSONObject();
                            for (int j=0; j<res.getFieldCount(i); j++) {
                                String field_name = res.getFieldName(i,j);
                                String field_value = res.getField(i,j);
                                // The field status is turned into its native integer value as a
                                // string and compared against "10" below.
                                String field_status = Integer.toString(res.getFieldStatus(i,field_name).swigValue());
                                String field_confidence = Integer.toString(res.getFieldConfidence(i, field_name));
                                String field_info = res.getFieldInfo(i,field_name);
                                String field_matchscore = Float.toString(res.getFieldMatchscore(i,field_name));
                                JSONObject field_data = new JSONObject();

                                // Only attributes that differ from the default are written: a
                                // non-empty value, non-zero confidence, a match score other than
                                // "0.0", and a status code other than 10. For example, a field
                                // with value "x" and all other attributes at their defaults
                                // becomes {"Value":"x"}.
                                if (!field_value.equals("")) {
                                    field_data.put("Value",field_value);
                                }
                                if (res.getFieldConfidence(i,field_name)!=0) {
                                    field_data.put("Confidence",field_confidence);
                                }
                                if (!field_info.equals("")) {
                                    field_data.put("Info",field_info);
                                }
                                if (!field_matchscore.equals("0.0")) {
                                    field_data.put("MatchScore",field_matchscore);
                                }
                                if (!field_status.equals("10")) {
                                    field_data.put("Status",field_status);
                                }
                                location.put(field_name,field_data);
                            }
                            results.put(location);
                        }
                        output.put("status","OK");
                        output.put("results",results);
                    }
                    else {
                        // A non-OK process status gives status "error" with the status name, and
                        // no results.
                        output.put("status","error");
                        output.put("ErrorMessage", res.getStatus().toString());
                    }
                    jsonOutput = output.toString();
                }
                catch(Exception e) {
                    System.out.println("Exception: [process-in] " + e);
                    jsonOutput = "{\"status\": \"error\", \"ErrorMessage\": " + JSONObject.quote(String.valueOf(e)) + "}";
                }
                // Clean up
                lqtProcessList.destroy(lst);
                srv.close(session);
                lqtInputRecord.destroy(rec);
                lqtProcessResult.destroy(res);
            }
        }
        catch(Exception e) {
            System.out.println("Exception: [process-out] " + e);
            // Catches a missing lock entry (NullPointerException on synchronized), an unknown ID,
            // and failures while applying lqtServerOptions. In each case the caller gets an error
            // JSON with the escaped message.
            jsonOutput = "{\"status\": \"error\", \"ErrorMessage\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        return jsonOutput;          
    }
}
