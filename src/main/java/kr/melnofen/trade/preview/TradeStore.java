/*
 * Stores JSON records by string id, fetches one by id, or lists all of them as an array.
 */
package kr.melnofen.trade.preview;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TradeStore { void put(String id, JSONObject rec) throws Exception; JSONObject get(String id) throws Exception; JSONArray all() throws Exception; }
