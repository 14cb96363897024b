/*
 * Turns a raw JSON string about a trade entry into a bounded object for one symbol, starting from
 * manual defaults and copying only fields that pass fixed allow-lists or patterns.
 */
package kr.ixletia.app.dev;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class EntryContext {
    public static JSONObject clean(String raw, String symbol) {
        JSONObject out = new JSONObject();
        try {
            out.put("source", "manual").put("strategy", "manual").put("symbol", symbol);
            // Null or over 2048 characters keeps the defaults; malformed JSON throws into the
            // catch, which returns them too.
            if (raw == null || raw.length() > 2048) return out;
            JSONObject in = new JSONObject(raw);
            if (in.has("symbol") && !symbol.equals(in.optString("symbol"))) return out;
            String strategy = in.optString("strategy"), source = in.optString("source");
            // An absent key reads as empty text, so it fails these lists.
            if (!Arrays.asList("shiba", "spike", "six", "manual").contains(strategy) || !Arrays.asList("manual", "notification", "candidate", "strategy").contains(source)) return out;
            out.put("strategy", strategy).put("source", source);
            String eventId = in.optString("eventId");
            if (eventId.matches("[0-9]{1,18}")) out.put("eventId", eventId);
            // A missing eventAt reads as NaN and is dropped, as are zero, negatives and
            // infinities.
            double at = in.optDouble("eventAt");
            if (Double.isFinite(at) && at > 0) out.put("eventAt", at);
            String signal = in.optString("signal");
            if (signal.matches("LL|SS|L|S|[LS][123]")) out.put("signal", signal);
            String direction = in.optString("direction").toUpperCase(Locale.ROOT);
            if (Arrays.asList("LONG", "SHORT").contains(direction)) out.put("direction", direction);
            String reason = in.optString("reason");
            // Length is checked before control characters are stripped.
            if (reason.length() <= 120) out.put("reason", reason.replaceAll("[\\p{Cntrl}]", ""));
        } catch (Exception ignored) {
        }
        return out;
    }
}
