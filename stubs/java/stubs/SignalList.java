package stubs;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the signal list page (tryex.xyz/goya_list.php): an HTML page whose script holds
 * `let market_sum_list = [...];`, one row per listed market, computed from the generated hourly
 * candles: the close against the channel middle line (llss LL/SS), the last middle-line crossing
 * (ls L/S), the 7- against the 25-hour average (gd GOLDEN/DEAD) and their agreement (final), each
 * with the hours it has held.
 */
public final class SignalList implements StandInServer.Site {
    @Override public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        if (!request.path.equals("/goya_list.php")) return StandInServer.Reply.error(404, "NOT_FOUND");
        long now = System.currentTimeMillis();
        JSONArray rows = new JSONArray();
        for (String market : Market.LISTED) {
            Market.Series s = Market.series(market, Market.HOUR, 200, now);
            int last = s.closed(), sideHours = Market.sideHours(s);
            String llss = s.close[last] > s.middle[last] ? "LL" : "SS";
            String[] crossings = Market.crossings(s);
            int cross = last;
            while (cross > s.from && crossings[cross] == null) cross--;
            double[] fast = Market.sma(s.close, 7), slow = Market.sma(s.close, 25);
            boolean golden = fast[last] > slow[last];
            int gd = last;
            while (gd > s.from && (fast[gd - 1] > slow[gd - 1]) == golden) gd--;
            String gdSignal = golden ? "GOLDEN" : "DEAD";
            String finalSignal = llss.equals("LL") && golden ? "LONG" : llss.equals("SS") && !golden ? "SHORT" : "WAIT";
            rows.put(new JSONObject().put("market", market)
                .put("final_signal", finalSignal).put("final_hours", Math.min(sideHours, last - gd))
                .put("llss_signal", llss).put("llss_time_diff", sideHours)
                .put("ls_signal", crossings[cross] == null ? (llss.equals("LL") ? "L" : "S") : crossings[cross]).put("ls_time_diff", last - cross)
                .put("gd_signal", gdSignal).put("gd_time_diff", last - gd)
                .put("current_time", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(now).atOffset(ZoneOffset.UTC))));
        }
        String page = "<!doctype html>\n<html><head><title>market sum</title></head><body>\n<script>\nlet market_sum_list = " + rows + ";\n</script>\n</body></html>\n";
        return new StandInServer.Reply(200, "text/html", page);
    }
}
