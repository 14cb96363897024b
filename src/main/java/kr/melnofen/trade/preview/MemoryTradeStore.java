/*
 * Keeps TradeStore records in memory in insertion order. put replaces any earlier body for the
 * same id.
 */
package kr.melnofen.trade.preview;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MemoryTradeStore implements TradeStore {
    /**
     * Bodies are held as JSON text, so get and all return freshly parsed objects that callers can
     * change without affecting stored data.
     */
    private final Map<String, String> data = new LinkedHashMap<>();
    public JSONObject get(String id) throws Exception { return data.containsKey(id) ? new JSONObject(data.get(id)) : null; }
    public void put(String id, JSONObject body) { data.put(id, body.toString()); }
    public JSONArray all() throws Exception { JSONArray out = new JSONArray(); for (String s : data.values()) out.put(new JSONObject(s)); return out; }
}
