/*
 * Decides whether a position alarm may proceed for one compact symbol such as "BTCUSDT": the
 * result is true only when no position row for that symbol holds a non-zero amount. Input is
 * either a positions array or an object holding one under "positions".
 */
package kr.melnofen.trade.preview;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PositionAlarmRules {
    public static boolean allow(Object data, String compact) throws Exception {
        if (!compact.matches("[A-Z0-9]{1,20}USDT")) throw new Exception("SYMBOL_INVALID");
        Object raw = data instanceof JSONObject ? ((JSONObject) data).opt("positions") : data;
        if (!(raw instanceof JSONArray)) throw new Exception("POSITIONS_INVALID");
        JSONArray positions = (JSONArray) raw;
        boolean nonzero = false;
        for (int i = 0; i < positions.length(); i++) {
            JSONObject p = positions.getJSONObject(i);
            String row = p.getString("symbol").replace("-", "");
            // Row symbols are compared with dashes removed, so "BTC-USDT" matches "BTCUSDT".
            if (!row.matches("[A-Z0-9]{1,20}USDT")) throw new Exception("POSITIONS_INVALID");
            Object amount = p.get("positionAmt");
            if (!(amount instanceof String) && !(amount instanceof Number)) {
                throw new Exception("POSITIONS_INVALID");
            }
            // Every row's amount must parse, not only the requested symbol's.
            BigDecimal amt = new BigDecimal(amount.toString());
            // An amount like "-0.5" has non-zero signum and blocks the alarm; "0.000" does not.
            if (row.equals(compact) && amt.signum() != 0) nonzero = true;
        }
        return !nonzero;
    }
}
