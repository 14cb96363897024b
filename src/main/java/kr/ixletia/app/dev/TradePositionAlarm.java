/*
 * Decides whether a trading alarm for a symbol may be shown. It checks the device's stored
 * exchange credentials against the live account, then applies PositionAlarmRules to the current
 * positions. allow derives a per-principal hash, loads credentials, verifies the account uid,
 * fetches positions and passes them to track before applying the rule and a time check. track
 * keeps two JSON maps in a SharedPreferences file named by that hash: the symbols currently
 * blocked, and the time each symbol left the blocked set. The time check reads the map that track
 * has just committed, so track must run first.
 */
package kr.ixletia.app.dev;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

import kr.melnofen.trade.preview.DeviceCredentials;
import kr.melnofen.trade.preview.PositionAlarmRules;
import kr.melnofen.trade.preview.TradeHttp;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TradePositionAlarm {

    public static synchronized void track(Context context, String hash, Object positions) throws Exception {
        // Accepts either a bare array or an object wrapping it under positions; anything else
        // fails the cast and, when called from allow, ends as false.
        JSONArray list = positions instanceof JSONArray ? (JSONArray) positions : ((JSONObject) positions).getJSONArray("positions");
        JSONObject held = new JSONObject();
        for (int i = 0; i < list.length(); i++) {
            // Dashes are stripped so keys match the target form allow computes, e.g. BTC-USDT
            // becomes BTCUSDT.
            String symbol = list.getJSONObject(i).getString("symbol").replace("-", "");
            if (!PositionAlarmRules.allow(list, symbol)) {
                held.put(symbol, true);
            }
        }
        SharedPreferences preferences = context.getSharedPreferences("trade-alarm-positions-" + hash, Context.MODE_PRIVATE);
        JSONObject previous = new JSONObject(preferences.getString("held", "{}"));
        JSONObject resumed = new JSONObject(preferences.getString("resumed", "{}"));
        Iterator<String> old = previous.keys();
        while (old.hasNext()) {
            String symbol = old.next();
            // A symbol blocked in the last call but not now is stamped with the current time;
            // stamps are overwritten on each later release and never removed.
            if (!held.has(symbol)) {
                resumed.put(symbol, System.currentTimeMillis());
            }
        }
        // commit is synchronous, so a failed write throws here and allow returns false instead of
        // judging on old state.
        if (!preferences.edit().putString("held", held.toString()).putString("resumed", resumed.toString()).commit()) {
            throw new Exception("POSITION_ALARM_STATE_UNAVAILABLE");
        }
    }

    public static boolean allow(Context context, String symbol, String timestamp) {
        TradeHttp trade = null;
        JSONObject loaded = null;
        try {
            String principal = PushSupport.identity(context).optString("principal");
            if (principal.isEmpty()) {
                return false;
            }
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(principal.getBytes(StandardCharsets.UTF_8));
            // URL-safe, unwrapped and unpadded, so the hash is a single line with no '/' or '=' and
            // can go in a preferences file name.
            String hash = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            DeviceCredentials store = new DeviceCredentials(context, hash);
            // With no stored credentials there is nothing to check, and the alarm is allowed.
            if (!store.exists()) {
                return true;
            }
            loaded = store.load();
            if (loaded == null) {
                return false;
            }
            trade = new TradeHttp(loaded.getString("api_key"), loaded.getString("api_secret"), false);
            Object uid = trade.call("GET", "/openApi/account/v1/uid", new JSONObject());
            // The stored uid must match the one the exchange reports for these keys, so a mismatch
            // or a non-object reply denies the alarm.
            if (!(uid instanceof JSONObject) || !loaded.getString("uid").equals(((JSONObject) uid).optString("uid"))) {
                return false;
            }
            Object positions = trade.call("GET", "/openApi/swap/v2/user/positions", new JSONObject());
            String target = symbol.replace("-", "");
            track(context, hash, positions);
            if (!PositionAlarmRules.allow(positions, target)) {
                return false;
            }
            // The signal timestamp is in seconds: "12.5" gives 12500 ms, which passes only if
            // later than the symbol's resume stamp (0 if never resumed) and at most 30 s ahead of
            // the device clock; NaN fails isFinite.
            double signalTime = Double.parseDouble(timestamp) * 1000.0;
            JSONObject resumed = new JSONObject(context.getSharedPreferences("trade-alarm-positions-" + hash, Context.MODE_PRIVATE).getString("resumed", "{}"));
            return Double.isFinite(signalTime) && signalTime > resumed.optLong(target, 0) && signalTime <= System.currentTimeMillis() + 30000;
        } catch (Exception ex) {
            return false;
        } finally {
            // Runs on every exit, so the client and the loaded secrets are cleared even after an
            // early return or an error.
            if (trade != null) {
                trade.clear();
            }
            if (loaded != null) {
                loaded.remove("api_key");
                loaded.remove("api_secret");
            }
        }
    }
}
