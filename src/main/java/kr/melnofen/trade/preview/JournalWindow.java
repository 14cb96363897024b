/*
 * Chooses the time from which journal history is re-read. start takes a point five minutes before
 * the recorded history end, keeps it between current and armed, and moves it back to the creation
 * time of any order whose executed quantity is not yet covered by recorded fills. The result is
 * never earlier than current.
 */
package kr.melnofen.trade.preview;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JournalWindow {
    public static long start(long current, long armed, JSONObject history, JSONArray exchangeOrders,
                             Map<String, JSONObject> fills, boolean lookupFailed) throws Exception {
        // A failed lookup or missing history falls back to current.
        if (lookupFailed || history == null) return current;
        // Re-read from five minutes before the recorded history end, bounded by current and armed
        long through = Math.max(current, Math.min(armed, history.optLong("historyThrough",
                history.optLong("at", current)) - 300_000L));
        for (int i = 0; i < exchangeOrders.length(); i++) {
            JSONObject exchangeOrder = exchangeOrders.getJSONObject(i);
            BigDecimal executed;
            // An unparsable executedQty skips the order. A missing one reads as 0, so that order
            // never counts as incomplete.
            try { executed = new BigDecimal(exchangeOrder.optString("executedQty", "0")); }
            catch (Exception ignored) { continue; }
            BigDecimal complete = BigDecimal.ZERO;
            // Fills match on symbol and on the order's exchangeOrderId against the fill's orderId,
            // and their qty values are summed.
            for (JSONObject fill : fills.values()) {
                if (exchangeOrder.optString("symbol").equals(fill.optString("symbol"))
                        && exchangeOrder.optString("exchangeOrderId").equals(fill.optString("orderId")))
                    complete = complete.add(new BigDecimal(fill.get("qty").toString()));
            }
            // Orders whose fills are not fully recorded pull the window back to their creation time
            if (executed.signum() > 0 && complete.compareTo(executed) < 0)
                through = Math.min(through, exchangeOrder.optLong("createdAt", current));
        }
        // For example, with current 1000000, armed 9000000 and historyThrough 5000000, through is
        // 4700000. An incomplete order created at 3000000 lowers it to 3000000, while one created
        // at 500000 is lifted back to 1000000 here.
        return Math.max(current, through);
    }
}
