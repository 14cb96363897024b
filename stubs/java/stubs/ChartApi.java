package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the chart API (chart-api.blocksquare.tech): hourly candles of a ticker and the
 * series computed from them, each as {"result": ...} with times in seconds. The candle and line
 * paths give the last `limit` hours (the newest still forming); the two analysis paths give closed
 * hours only: the close crossing the channel middle line (ut-signal2) and RSI14 leaving 30 or 70.
 */
public final class ChartApi implements StandInServer.Site {
    @Override public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        String ticker = request.param("ticker");
        if (!ticker.matches("[A-Z0-9]{1,20}USDT")) return StandInServer.Reply.error(400, "TICKER_INVALID");
        int limit = Math.max(1, Math.min(500, Integer.parseInt(request.query.getOrDefault("limit", "300"))));
        long now = System.currentTimeMillis();
        Market.Series s = Market.series(ticker, Market.HOUR, limit, now);
        Object result;
        switch (request.path) {
            case "/candle/candle": {
                JSONArray rows = new JSONArray();
                for (int i = s.from; i < s.size; i++) rows.put(new JSONObject().put("time", s.time[i] / 1000).put("open", s.open[i]).put("high", s.high[i]).put("low", s.low[i]).put("close", s.close[i]));
                result = rows;
                break;
            }
            case "/candle/smart-line":
                result = new JSONObject().put("middle_line", Market.points(s, s.middle, true));
                break;
            case "/candle/candle-ma":
                result = new JSONObject().put("ma1", Market.points(s, Market.sma(s.close, 7), true)).put("ma2", Market.points(s, Market.sma(s.close, 25), true)).put("ma3", Market.points(s, Market.sma(s.close, 99), true));
                break;
            case "/candle/rsi":
                result = Market.points(s, Market.rsi(s.close), true);
                break;
            case "/candle/senkoua-line": {
                // Senkou span A: the mean of the 9- and 26-hour midpoints, drawn 26 hours ahead.
                double[] span = new double[s.size];
                for (int i = 0; i < s.size; i++) span[i] = Market.round((Market.channel(s, i, 9) + Market.channel(s, i, 26)) / 2);
                JSONArray rows = new JSONArray();
                for (int i = s.from; i < s.size; i++) rows.put(new JSONObject().put("time", s.time[i] / 1000 + 26 * 3600).put("value", span[i]));
                result = rows;
                break;
            }
            case "/analysis/ut-signal2": {
                String[] crossings = Market.crossings(s);
                JSONArray rows = new JSONArray();
                for (int i = s.from; i < s.size; i++) if (crossings[i] != null) rows.put(new JSONObject().put("time", s.time[i] / 1000).put("signal", crossings[i]));
                result = new JSONObject().put("none", rows);
                break;
            }
            case "/analysis/rsi": {
                double[] rsi = Market.rsi(s.close);
                JSONArray rows = new JSONArray();
                for (int i = s.from; i <= s.closed(); i++) {
                    if (rsi[i - 1] < 30 && rsi[i] >= 30) rows.put(new JSONObject().put("time", s.time[i] / 1000).put("signal", "L"));
                    if (rsi[i - 1] > 70 && rsi[i] <= 70) rows.put(new JSONObject().put("time", s.time[i] / 1000).put("signal", "S"));
                }
                result = rows;
                break;
            }
            default:
                return StandInServer.Reply.error(404, "NOT_FOUND");
        }
        return StandInServer.Reply.json(200, new JSONObject().put("result", result));
    }
}
