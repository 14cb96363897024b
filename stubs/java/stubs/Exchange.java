package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.melnofen.trade.preview.DemoTradeGateway;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the exchange's open API (open-api.bingx.com): the public quote paths and the signed
 * account and trade paths the app calls, answered in the envelope {"code":0,"data":...} with the
 * exchange's error codes. Signed calls must carry a known X-BX-APIKEY and the HMAC-SHA256 hex
 * signature of their sorted query under that key's secret, with a timestamp inside recvWindow.
 * Markets and each account's orders are served by the app's own DemoTradeGateway (one per
 * account); server time, API permissions and restrictions, order history and fill history are
 * added here.
 */
public final class Exchange implements StandInServer.Site {
    /** An API key of this exchange, and what it may do. */
    public static final class Account {
        public final String key, secret, uid;
        public final boolean futures;

        Account(String key, String secret, String uid, boolean futures) { this.key = key; this.secret = secret; this.uid = uid; this.futures = futures; }
    }

    /** Reading and futures trading allowed; withdrawals, internal and universal transfer denied. */
    public static final Account TRADING = new Account("stubTradingKey0001", "stubTradingSecret0001", "900000000011", true);
    /** Reading only. */
    public static final Account READ_ONLY = new Account("stubReadOnlyKey0002", "stubReadOnlySecret0002", "900000000022", false);
    static final List<Account> ACCOUNTS = Arrays.asList(TRADING, READ_ONLY);

    private static final List<String> PUBLIC = Arrays.asList("/openApi/swap/v2/quote/contracts", "/openApi/swap/v2/quote/price", "/openApi/swap/v3/quote/klines");
    private final DemoTradeGateway market = new DemoTradeGateway();
    private final Map<String, DemoTradeGateway> books = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> history = new LinkedHashMap<>();

    Exchange() {
        for (Account account : ACCOUNTS) {
            DemoTradeGateway book = new DemoTradeGateway();
            book.actualUid = account.uid;
            books.put(account.key, book);
            history.put(account.key, new ArrayList<>());
        }
    }

    static Account account(String key) {
        for (Account account : ACCOUNTS) if (account.key.equals(key)) return account;
        return null;
    }

    static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte value : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        return hex.toString();
    }

    /** The account book behind a key, for a host side that sets up positions. */
    public synchronized DemoTradeGateway book(Account account) { return books.get(account.key); }

    @Override public synchronized StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String> entry : request.query.entrySet()) if (!entry.getKey().equals("signature")) params.put(entry.getKey(), entry.getValue());
        try {
            if (request.path.equals("/openApi/swap/v2/server/time")) return ok(new JSONObject().put("serverTime", System.currentTimeMillis()));
            if (PUBLIC.contains(request.path)) return ok(market.call(request.method, request.path, params));
            Account account = account(request.header("X-BX-APIKEY"));
            if (account == null) return code(100413, "Incorrect apiKey");
            TreeMap<String, String> sorted = new TreeMap<>(request.query);
            sorted.remove("signature");
            StringBuilder canonical = new StringBuilder();
            for (Map.Entry<String, String> entry : sorted.entrySet()) canonical.append(canonical.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
            if (!sign(account.secret, canonical.toString()).equals(request.param("signature"))) return code(100001, "Signature verification failed");
            long timestamp = Long.parseLong(request.param("timestamp"));
            if (Math.abs(System.currentTimeMillis() - timestamp) > Long.parseLong(request.query.getOrDefault("recvWindow", "5000"))) return code(100421, "Timestamp outside recvWindow");
            params.remove("timestamp");
            params.remove("recvWindow");
            return ok(signed(account, request.method, request.path, params));
        } catch (Exception error) {
            String message = String.valueOf(error.getMessage());
            return message.matches("BINGX_[0-9]{1,9}") ? code(Integer.parseInt(message.substring(6)), message) : code(109400, message);
        }
    }

    private Object signed(Account account, String method, String path, JSONObject params) throws Exception {
        DemoTradeGateway book = books.get(account.key);
        List<JSONObject> orders = history.get(account.key);
        switch (path) {
            case "/openApi/v1/account/apiPermissions":
                return new JSONObject().put("permissions", account.futures ? new JSONArray().put(2).put(3) : new JSONArray().put(2));
            case "/openApi/v1/account/apiRestrictions":
                // Each flag here is fixed by the account's futures field, and withdrawals and both
                // transfers are always false, whereas the exchange reports the settings made on
                // the key itself.
                return new JSONObject().put("enableReading", true).put("enableFutures", account.futures).put("enableWithdrawals", false).put("enableInternalTransfer", false).put("permitsUniversalTransfer", false);
            case "/openApi/swap/v3/user/balance": {
                JSONArray rows = (JSONArray) book.call("GET", path, params);
                double unrealized = 0;
                JSONArray positions = (JSONArray) book.call("GET", "/openApi/swap/v2/user/positions", params);
                for (int i = 0; i < positions.length(); i++) unrealized += positions.getJSONObject(i).optDouble("unrealizedProfit", 0);
                for (int i = 0; i < rows.length(); i++) rows.getJSONObject(i).put("unrealizedProfit", Double.toString(unrealized));
                return rows;
            }
            case "/openApi/swap/v2/user/positions": {
                JSONArray all = (JSONArray) book.call("GET", path, params), rows = new JSONArray();
                for (int i = 0; i < all.length(); i++) if (!params.has("symbol") || all.getJSONObject(i).optString("symbol").equals(params.optString("symbol"))) rows.put(all.get(i));
                return rows;
            }
            case "/openApi/swap/v2/trade/allOrders": {
                JSONArray rows = new JSONArray();
                for (JSONObject order : orders) if (order.optString("symbol").equals(params.optString("symbol")) && order.getLong("time") >= params.optLong("startTime", 0) && order.getLong("time") <= params.optLong("endTime", Long.MAX_VALUE)) rows.put(order);
                return new JSONObject().put("orders", rows);
            }
            case "/openApi/swap/v2/trade/fillHistory": {
                JSONArray fills = (JSONArray) book.call("GET", "/openApi/swap/v2/trade/allFillOrders", new JSONObject()), matched = new JSONArray(), page = new JSONArray();
                for (int i = 0; i < fills.length(); i++) { JSONObject fill = fills.getJSONObject(i); if (fill.optString("symbol").equals(params.optString("symbol")) && fill.getLong("time") >= params.optLong("startTs") && fill.getLong("time") <= params.optLong("endTs", Long.MAX_VALUE)) matched.put(fill); }
                int size = params.optInt("pageSize", 100), first = (params.optInt("pageIndex", 1) - 1) * size;
                for (int i = first; i < Math.min(matched.length(), first + size); i++) page.put(matched.get(i));
                return new JSONObject().put("fill_history_orders", page).put("total", matched.length());
            }
            case "/openApi/swap/v2/trade/order":
                if (method.equals("GET") && !params.has("clientOrderId")) {
                    for (JSONObject order : orders) if (order.optString("orderId").equals(params.optString("orderId")) && order.optString("symbol").equals(params.optString("symbol"))) return new JSONObject().put("order", order);
                    throw new Exception("BINGX_109421");
                }
                if (method.equals("POST")) {
                    if (!account.futures) throw new Exception("BINGX_100004");
                    JSONObject placed = (JSONObject) book.call(method, path, params);
                    orders.add(placed.getJSONObject("order").put("time", System.currentTimeMillis()));
                    return placed;
                }
                return book.call(method, path, params);
            default:
                if (method.equals("POST") && !account.futures) throw new Exception("BINGX_100004");
                return book.call(method, path, params);
        }
    }

    private static StandInServer.Reply ok(Object data) throws Exception { return StandInServer.Reply.json(200, new JSONObject().put("code", 0).put("msg", "").put("data", data)); }

    private static StandInServer.Reply code(int code, String message) throws Exception { return StandInServer.Reply.json(200, new JSONObject().put("code", code).put("msg", message)); }
}
