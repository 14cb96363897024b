/*
 * Scans a slice of a symbol list for strategy candidates. batch fetches hourly chart data per
 * symbol, filters it through TrendEligibility, finds the middle-line value of the last closed hour
 * and runs formula, keeping only rows whose evidence is valid. formula compares the newest closed
 * close with the close three bars earlier to choose a direction, then requires the price to sit
 * beyond the middle line by a scaled distance of at least 2. Per-symbol failures become error
 * codes instead of stopping the batch.
 */
package kr.melnofen.trade.preview;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShibaSearch {
    public static JSONObject formula(JSONArray candles, BigDecimal p, BigDecimal m, long now) throws Exception {
        TreeMap<Long, JSONObject> closed = new TreeMap<>();
        for (int i = 0; i < candles.length(); i++) {
            JSONObject candle = candles.getJSONObject(i);
            long time = candle.getLong("time");
            // Only candles whose hour has fully ended are kept; duplicate times keep the last one.
            if (time + 3600000L <= now) closed.put(time, candle);
        }
        // latest is the open of the current hour; at 10:20 the required closed bars open at 9:00,
        // 8:00, 7:00 and 6:00.
        long latest = (now / 3600000L) * 3600000L;
        // The four most recent closed hourly candles must all be present.
        for (int i = 1; i <= 4; i++) {
            if (!closed.containsKey(latest - i * 3600000L))
                throw new Exception("STALE_OR_GAPPED_HOURLY_CANDLES");
        }
        long barOpen = latest - 3600000L;
        BigDecimal c0 = ManualTrade.positive(closed.get(barOpen).get("close"));
        BigDecimal c3 = ManualTrade.positive(closed.get(latest - 4 * 3600000L).get("close"));
        BigDecimal price = ManualTrade.positive(p);
        BigDecimal mid = ManualTrade.positive(m);
        // S is the percent change, e.g. C0 105 and C-3 100 give S 5 and a LONG direction.
        BigDecimal s = c0.subtract(c3).divide(c3, 24, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100));
        String direction = s.signum() > 0 ? "LONG" : s.signum() < 0 ? "SHORT" : "NONE";
        BigDecimal d = direction.equals("LONG") ? price.subtract(mid) :
                direction.equals("SHORT") ? mid.subtract(price) : BigDecimal.ZERO;
        // With LONG, price 102 and mid 100, d is 2 and 2/102*300 is about 5.88, passing; the
        // threshold equals a distance of about 0.667% of price.
        BigDecimal droe = d.divide(price, 24, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(300));
        // A positive D_roe already puts the price on the correct side of the middle line, and NONE
        // is never valid.
        boolean valid = !direction.equals("NONE") && droe.compareTo(BigDecimal.valueOf(2)) >= 0
                && (direction.equals("LONG") ? price.compareTo(mid) > 0 : price.compareTo(mid) < 0);
        return new JSONObject().put("valid", valid).put("direction", direction)
                .put("S", s.toPlainString()).put("C0", c0.toPlainString())
                .put("C_minus3", c3.toPlainString()).put("P", price.toPlainString())
                .put("M0", mid.toPlainString()).put("D_roe", droe.toPlainString())
                .put("bar_open", barOpen).put("formula", "BOT1_runtime_formula_C0_Cminus3_M0_Droe2");
    }

    public static JSONObject batch(JSONArray symbols, int offset, int count, TradeGateway gateway)
            throws Exception {
        // At most four symbols per call; an offset past the end yields an empty, finished batch.
        if (offset < 0 || count < 1 || count > 4) throw new Exception("SCAN_INPUT_INVALID");
        JSONArray rows = new JSONArray(), errors = new JSONArray(), checked = new JSONArray();
        long started = System.currentTimeMillis();
        int end = Math.min(symbols.length(), offset + count);
        for (int i = offset; i < end; i++) {
            JSONObject entry = symbols.getJSONObject(i);
            String ticker = entry.getString("symbol");
            // Tickers failing the pattern are skipped silently and not listed as checked.
            if (!ticker.matches("[A-Z0-9]{1,20}USDT")) continue;
            checked.put(ticker);
            // "BTCUSDT" becomes "BTC-USDT" for the chart request.
            String symbol = ticker.substring(0, ticker.length() - 4) + "-USDT";
            try {
                JSONObject data = MobileData.tradeChart(new JSONObject()
                        .put("symbol", symbol).put("interval", "1h"));
                long now = System.currentTimeMillis();
                JSONObject display = TrendEligibility.evaluate(
                        data, entry.getString("signal"), now);
                if (!display.getBoolean("valid")) continue;
                JSONObject indicators = data.getJSONObject("indicators");
                JSONArray middle = indicators.getJSONObject("middle").getJSONArray("middle_line");
                // expected equals formula's bar_open for the same now, so the middle-line value
                // and C0 belong to the same closed hour.
                long expected = (now / 3600000L) * 3600000L - 3600000L;
                JSONObject latest = null;
                for (int j = 0; j < middle.length(); j++) {
                    JSONObject row = middle.getJSONObject(j);
                    long time = row.getLong("time");
                    // Times below this are in seconds.
                    if (time < 1_000_000_000_000L) time *= 1000L;
                    if (time == expected) latest = row;
                }
                if (latest == null) throw new Exception("MIDDLE_LINE_STALE");
                JSONObject evidence = formula(data.getJSONArray("candles"),
                        ManualTrade.positive(data.getJSONObject("price").get("price")),
                        ManualTrade.positive(latest.get("value")), now);
                // The entry is copied through its string form before extra fields are added,
                // leaving the input array unchanged.
                if (evidence.getBoolean("valid")) rows.put(new JSONObject(entry.toString())
                        .put("strategyDirection", evidence.getString("direction"))
                        .put("strategyEvidence", evidence).put("displayEligibility", display)
                        .put("observedAt", now));
            } catch (Exception e) {
                String code = e.getMessage();
                // Null messages or ones not shaped like an upper-case code, such as lowercase
                // text, are reported as SOURCE_UNAVAILABLE.
                if (code == null || !code.matches("[A-Z0-9_]{1,60}")) code = "SOURCE_UNAVAILABLE";
                errors.put(new JSONObject().put("symbol", ticker).put("error", code));
            }
        }
        // Callers pass nextOffset back as offset to continue until finished is true.
        return new JSONObject().put("rows", rows).put("checkedSymbols", checked)
                .put("offset", offset).put("nextOffset", end).put("total", symbols.length())
                .put("finished", end >= symbols.length()).put("errors", errors)
                .put("startedAt", started).put("receivedAt", System.currentTimeMillis());
    }
}
