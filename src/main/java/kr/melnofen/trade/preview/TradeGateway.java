/*
 * A single request entry point, taking a method, a path and JSON parameters and returning an
 * untyped result.
 */
package kr.melnofen.trade.preview;

import org.json.JSONObject;

public interface TradeGateway {
    Object call(String method, String path, JSONObject params) throws Exception;
}
