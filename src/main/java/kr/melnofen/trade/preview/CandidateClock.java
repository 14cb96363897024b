/*
 * Stamps each trade candidate with the time it was first identified, keeping that time across
 * calls while a symbol's signal stays the same. observe compares each row with the per-symbol
 * state from the previous call. It returns the stamped rows, a new state to pass into the next
 * call, and the receive time. Symbols absent from the current candidates drop out of the new
 * state.
 */
package kr.melnofen.trade.preview;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CandidateClock {
    public static JSONObject observe(JSONArray candidates, JSONObject previousState, long now) throws Exception {
        JSONObject nextState = new JSONObject();
        JSONArray rows = new JSONArray();
        for (int i = 0; i < candidates.length(); i++) {
            // The row is copied through its JSON text so the caller's candidate objects are not
            // modified.
            JSONObject row = new JSONObject(candidates.getJSONObject(i).toString());
            String symbol = row.getString("symbol");
            String signal = row.getString("signal");
            JSONObject previous = previousState.optJSONObject(symbol);
            boolean continues = previous != null && signal.equals(previous.optString("signal"));
            Object duration = row.opt("durationHours");
            // A duration that went down, for example 5 hours now after 7 stored, counts as a new
            // occurrence and restarts the clock at now.
            if (continues && duration instanceof Number && previous.opt("durationHours") instanceof Number
                    && ((Number) duration).doubleValue() < previous.getDouble("durationHours"))
                continues = false;
            long identifiedAt = continues ? previous.optLong("identifiedAt", now) : now;
            // A stored time later than now is clamped, so identifiedAt never exceeds the current
            // observation.
            if (identifiedAt > now) identifiedAt = now;
            row.put("identifiedAt", identifiedAt).put("identifiedBasis", "TRADE_CANDIDATE_IDENTIFIED");
            JSONObject stored = new JSONObject().put("signal", signal).put("identifiedAt", identifiedAt);
            if (duration instanceof Number) stored.put("durationHours", duration);
            // If two rows share a symbol, the later row's entry replaces the earlier one in the
            // state.
            nextState.put(symbol, stored);
            rows.put(row);
        }
        return new JSONObject().put("rows", rows).put("state", nextState).put("receivedAt", now);
    }
}
