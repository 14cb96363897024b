/*
 * Decides whether a fresh price lies on the trend side of the pink line of the last completed
 * hourly candle and within 0.5 percent of it. The state must name the EMA24_WEEKEND_SUBSTITUTE
 * method and the 1h interval, and must have been received recently. evaluate finds the candle row
 * by its timestamp, computes the gap and returns it with the verdict.
 */
package kr.melnofen.trade.preview;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrendEligibility {
  private static final BigDecimal MAX_GAP = new BigDecimal("0.5");

  private static long time(JSONObject p) throws Exception {
    // Times below 10^12 are taken as seconds and scaled to milliseconds, so both units match the
    // computed candle start.
    long time = p.getLong("time"); return time < 1_000_000_000_000L ? time * 1000L : time;
  }

  private static BigDecimal at(JSONArray rows, long time, String field) throws Exception {
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      if (time(row) == time) return ManualTrade.positive(row.get(field));
    }
    throw new Exception("GOYA_APPROACH_HISTORY_MISSING");
  }

  private static BigDecimal gap(BigDecimal price, BigDecimal line) {
    // Percent distance from the line: a price of 101 against a line of 100 gives 1, which is over
    // the 0.5 limit.
    return price.subtract(line).abs().divide(line, 24, RoundingMode.HALF_UP).multiply(new BigDecimal("100"));
  }

  public static JSONObject evaluate(JSONObject state, String side, long now) throws Exception {
    if (!"EMA24_WEEKEND_SUBSTITUTE".equals(state.optString("lineMethod"))) throw new Exception("GOYA_METHOD_UNKNOWN");
    if (!"1h".equals(state.getString("interval"))) throw new Exception("GOYA_TIMEFRAME_INVALID");
    long received = state.getLong("receivedAt");
    // The price is rejected if it is older than 15 seconds or more than 5 seconds in the future.
    if (now - received > 15_000L || received > now + 5_000L) throw new Exception("PRICE_STALE");
    // Floors now to the hour and steps back one hour: 7,500,000 ms floors to 7,200,000 and yields
    // 3,600,000, the last completed candle.
    long completed = now / 3_600_000L * 3_600_000L - 3_600_000L;
    JSONArray rows = state.getJSONObject("indicators").getJSONArray("goya");
    BigDecimal price = ManualTrade.positive(state.getJSONObject("price").get("price"));
    BigDecimal line = at(rows, completed, "pink");
    BigDecimal currentGap = gap(price, line);
    // Any side other than LL or SS is never on the trend side, so valid comes out false.
    boolean long_ = "LL".equals(side), short_ = "SS".equals(side);
    boolean trendSide = (long_ && price.compareTo(line) > 0) || (short_ && price.compareTo(line) < 0);
    return new JSONObject().put("valid", trendSide && currentGap.compareTo(MAX_GAP) <= 0).put("gapPct", currentGap.toPlainString()).put("correctSide", trendSide).put("maxGapPct", MAX_GAP.toPlainString()).put("approachFilter", false).put("lineMethod", state.getString("lineMethod"));
  }
}
