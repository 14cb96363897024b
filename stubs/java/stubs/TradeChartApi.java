package stubs;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the trade-chart API (api.tradepreview.example/api/v1/trade-chart): a symbol's
 * candles (times in ms) with its live price, the EMA24 "pink" line as indicators.goya and the
 * channel middle line; `view=trend` lists the listed symbols whose price sits on the trend side of
 * the pink line within 0.5%, and `view=market` sums up the listed markets over 24 hours.
 */
public final class TradeChartApi implements StandInServer.Site {
    private static final JSONArray SOURCES = new JSONArray().put("chart-api.blocksquare.tech").put("tryex.xyz");

    @Override public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        if (!request.path.equals("/api/v1/trade-chart")) return StandInServer.Reply.error(404, "NOT_FOUND");
        long now = System.currentTimeMillis();
        if (request.param("view").equals("trend")) {
            JSONArray candidates = new JSONArray();
            for (String market : Market.LISTED) {
                Market.Series s = Market.series(market, Market.HOUR, 60, now);
                double price = s.close[s.size - 1], line = s.pink[s.closed()], gap = Math.abs(price - line) / line * 100;
                if (gap <= 0.5) candidates.put(new JSONObject().put("symbol", market.replace("USDT", "-USDT")).put("signal", price > line ? "LL" : "SS").put("price", price).put("pink", line).put("gapPct", Market.round(gap)));
            }
            return StandInServer.Reply.json(200, new JSONObject().put("generatedAt", now).put("title", "Trend candidates").put("sources", SOURCES).put("candidates", candidates));
        }
        if (request.param("view").equals("market")) {
            JSONArray markets = new JSONArray();
            int rising = 0;
            for (String market : Market.LISTED) {
                Market.Series s = Market.series(market, Market.HOUR, 25, now);
                double change = (s.close[s.size - 1] - s.close[s.size - 25]) / s.close[s.size - 25] * 100;
                if (change > 0) rising++;
                markets.put(new JSONObject().put("symbol", market.replace("USDT", "-USDT")).put("price", s.close[s.size - 1]).put("change24hPct", Market.round(change)));
            }
            return StandInServer.Reply.json(200, new JSONObject().put("generatedAt", now).put("title", "Market context").put("sources", SOURCES).put("markets", markets).put("rising", rising).put("falling", Market.LISTED.length - rising));
        }
        String symbol = request.param("symbol"), interval = request.param("interval");
        if (!symbol.matches("[A-Z0-9]{1,20}-USDT") || !Arrays.asList("15m", "30m", "1h").contains(interval)) return StandInServer.Reply.error(400, "CHART_INPUT_INVALID");
        Market.Series s = Market.series(symbol.replace("-", ""), Integer.parseInt(interval.replaceAll("\\D", "")) * (interval.endsWith("h") ? Market.HOUR : 60_000L), 200, now);
        JSONArray candles = new JSONArray(), goya = new JSONArray();
        for (int i = s.from; i < s.size; i++) {
            candles.put(new JSONObject().put("time", s.time[i]).put("open", s.open[i]).put("high", s.high[i]).put("low", s.low[i]).put("close", s.close[i]));
            goya.put(new JSONObject().put("time", s.time[i]).put("pink", s.pink[i]));
        }
        JSONObject indicators = new JSONObject().put("goya", goya).put("middle", new JSONObject().put("middle_line", Market.points(s, s.middle, true)));
        return StandInServer.Reply.json(200, new JSONObject().put("symbol", symbol).put("interval", interval).put("revision", Long.toHexString(now / Market.HOUR))
            .put("lineMethod", "EMA24_WEEKEND_SUBSTITUTE").put("receivedAt", now).put("price", new JSONObject().put("price", s.close[s.size - 1]).put("time", now))
            .put("candles", candles).put("indicators", indicators));
    }
}
