/*
 * Unit tests of the trade screen's pure rules and stores, each fed hand-built JSON. They cover
 * visual settings sanitizing, permission check evaluation and its error texts, position alarm
 * rules, the candidate clock, the journal window, trend eligibility, the shiba formula, request
 * signing and endpoint guards, ManualTrade's order guards and journal, per-scope sealed
 * credentials, the device trade store, and signal detail parsing. Helpers build permission check
 * entries as path and data pairs, plus an hourly chart whose last completed candle carries the
 * pink value. Most failure checks compare the message that error returns from a call that must
 * throw.
 */
package kr.melnofen.trade.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One hour in milliseconds, used to place candle times and the test clock on hour boundaries.
     */
    private static final long HOUR = 3_600_000L;

    @Before public void host() throws Exception { Host.up(); }

    private static String error(ThrowingRunnable call) { return assertThrows(Exception.class, call::run).getMessage(); }

    /**
     * Lets lambdas that throw checked exceptions reach assertThrows through a method reference.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    private static JSONObject check(String path, Object data) throws Exception { return new JSONObject().put("path", path).put("data", data); }

    /**
     * A balance check holding one USDT entry, all amounts 1, in the array form the balance path
     * answers.
     */
    private static JSONObject balance() throws Exception {
        return check(PermissionChecks.BALANCE, new JSONArray().put(new JSONObject().put("asset", "USDT").put("balance", "1").put("equity", "1").put("availableMargin", "1")));
    }

    /**
     * enableFutures is given as a string, and enableWithdrawals as whatever value is passed, so
     * tests can mix strings, booleans and numbers in the flags.
     */
    private static JSONObject restrictions(boolean futures, Object withdrawals) throws Exception {
        return check(PermissionChecks.RESTRICT, new JSONObject().put("enableReading", true).put("enableFutures", Boolean.toString(futures)).put("enableWithdrawals", withdrawals).put("enableInternalTransfer", false).put("permitsUniversalTransfer", 0));
    }

    private static String state(JSONObject result, String name) throws Exception { return result.getJSONObject("checks").getJSONObject(name).getString("state"); }

    @Test public void visualSettingsAcceptOnlyCompleteStyledLines() throws Exception {
        // A line with show, a #RRGGBB color, a width and a known lineStyle passes, and the style
        // is kept.
        JSONObject safe = VisualSettings.sanitize(new JSONObject("{\"rsi\":{\"show\":false,\"color\":\"#00FF00\",\"width\":0.5,\"lineStyle\":\"dot\"}}"));
        assertEquals("dot", safe.getJSONObject("rsi").getString("lineStyle"));
        // Each bad entry breaks exactly one rule: an extra key, a non-boolean show, a color name,
        // width 4.5, and an unknown lineStyle. All are refused.
        for (String bad : new String[]{"{\"show\":true,\"color\":\"#00FF00\",\"width\":2,\"extra\":1}", "{\"show\":\"yes\",\"color\":\"#00FF00\",\"width\":2}", "{\"show\":true,\"color\":\"green\",\"width\":2}", "{\"show\":true,\"color\":\"#00FF00\",\"width\":4.5}", "{\"show\":true,\"color\":\"#00FF00\",\"width\":2,\"lineStyle\":\"wavy\"}"})
            assertEquals("SETTINGS_VALUE_INVALID", error(() -> VisualSettings.sanitize(new JSONObject().put("rsi", new JSONObject(bad)))));
    }

    @Test public void permissionChecksNeedEveryFlagForOrders() throws Exception {
        // Permissions 2 and 3, with futures on and withdrawals 0, make orders ready. Universal
        // transfer reads DENIED because permitsUniversalTransfer is 0.
        JSONObject ready = PermissionChecks.evaluate(new JSONArray().put(check(PermissionChecks.PERM, new JSONObject().put("permissions", new JSONArray().put(2).put(3)))).put(restrictions(true, 0)).put(balance()));
        assertTrue(ready.getBoolean("preflight_permissions_ready"));
        assertEquals("VERIFIED", state(ready, "read_access"));
        assertEquals("DENIED", state(ready, "universal_transfer"));
        // The permission list lacks 3 while enableFutures is true, so futures trading reports
        // CONFLICTING_FLAGS. Withdrawals given as the string TRUE count as allowed, and preflight
        // is not ready.
        JSONObject conflict = PermissionChecks.evaluate(new JSONArray().put(check(PermissionChecks.PERM, new JSONObject().put("permissions", new JSONArray().put(2)))).put(restrictions(true, "TRUE")).put(balance()));
        assertEquals("CONFLICTING_FLAGS", conflict.getJSONObject("checks").getJSONObject("futures_trading").getString("reason"));
        assertEquals("ALLOWED", state(conflict, "withdrawals"));
        assertFalse(conflict.getBoolean("preflight_permissions_ready"));
        // A balance check carrying an error instead of data leaves reading and read access
        // UNKNOWN, and the futures account DENIED.
        JSONObject unreadable = PermissionChecks.evaluate(new JSONArray().put(check(PermissionChecks.PERM, new JSONObject().put("permissions", new JSONArray().put(2).put(6)))).put(new JSONObject().put("path", PermissionChecks.BALANCE).put("error", "BINGX_100004")));
        assertEquals("UNKNOWN", state(unreadable, "reading"));
        assertEquals("DENIED", state(unreadable, "futures_account"));
        assertEquals("UNKNOWN", state(unreadable, "read_access"));
        // A balance alone, with no permission or restriction checks, still yields read access with
        // reason FUTURES_BALANCE_READ_ONLY.
        assertTrue(PermissionChecks.evaluate(new JSONArray().put(balance())).getJSONObject("checks").getJSONObject("read_access").getString("reason").equals("FUTURES_BALANCE_READ_ONLY"));
        // A single balance object, rather than an array, is also accepted as a verified futures
        // account.
        assertEquals("VERIFIED", state(PermissionChecks.evaluate(new JSONArray().put(check(PermissionChecks.BALANCE, balance().getJSONArray("data").getJSONObject(0)))), "futures_account"));
        JSONObject entry = balance().getJSONArray("data").getJSONObject(0).put("unrealizedProfit", "0");
        DemoTradeGateway demo = new DemoTradeGateway();
        // The lambda gateway answers the balance path with the single entry and forwards every
        // other call to the demo, so the account reads equity 1.
        assertEquals("1", MobileData.account((method, path, params) -> path.equals(PermissionChecks.BALANCE) ? entry : demo.call(method, path, params), demo.actualUid).getJSONObject("balance").getString("equity"));
        // A known code maps to its Korean message, while an unknown code's message ends with the
        // code in parentheses.
        assertEquals("이 API를 조회할 권한이 없습니다.", PermissionChecks.errorKo("BINGX_100004"));
        assertTrue(PermissionChecks.errorKo("BINGX_7").endsWith("(BINGX_7)"));
    }

    @Test public void positionAlarmRulesLookOnlyAtTheSignalledSymbol() throws Exception {
        // BTC holds a short of -0.5 and ETH a zero amount. A BTC signal is blocked, while the ETH
        // signal passes.
        JSONArray positions = new JSONArray("[{\"symbol\":\"BTC-USDT\",\"positionAmt\":\"-0.5\"},{\"symbol\":\"ETH-USDT\",\"positionAmt\":0}]");
        assertFalse(PositionAlarmRules.allow(positions, "BTCUSDT"));
        // Positions may also come wrapped in an object under positions.
        assertTrue(PositionAlarmRules.allow(new JSONObject().put("positions", positions), "ETHUSDT"));
        // The signalled symbol must be unhyphenated, unlike the position entries, so BTC-USDT is
        // refused.
        assertEquals("SYMBOL_INVALID", error(() -> PositionAlarmRules.allow(positions, "BTC-USDT")));
        // A boolean positionAmt is refused with POSITIONS_INVALID.
        assertEquals("POSITIONS_INVALID", error(() -> PositionAlarmRules.allow(new JSONArray("[{\"symbol\":\"ETH-USDT\",\"positionAmt\":true}]"), "BTCUSDT")));
    }

    @Test public void candidateClockCarriesOnlyAnUnbrokenSignal() throws Exception {
        // The state holds each symbol's last signal, identifiedAt and optional duration. The rows
        // are a fresh observation taken at now 1000.
        JSONObject state = new JSONObject("{\"A\":{\"signal\":\"LL\",\"identifiedAt\":100,\"durationHours\":5},\"B\":{\"signal\":\"LL\",\"identifiedAt\":100},\"C\":{\"signal\":\"SS\",\"identifiedAt\":100,\"durationHours\":5},\"D\":{\"signal\":\"SS\",\"identifiedAt\":9000}}");
        JSONArray rows = new JSONArray("[{\"symbol\":\"A\",\"signal\":\"LL\",\"durationHours\":6},{\"symbol\":\"B\",\"signal\":\"SS\"},{\"symbol\":\"C\",\"signal\":\"SS\",\"durationHours\":2},{\"symbol\":\"D\",\"signal\":\"SS\"}]");
        JSONObject observed = CandidateClock.observe(rows, state, 1000);
        // A keeps 100: LL continues and its duration grows from 5 to 6. B flips from LL to SS, C's
        // duration drops from 5 to 2, and D's stored time 9000 is after now, so all three restart
        // at 1000.
        long[] expected = {100, 1000, 1000, 1000};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], observed.getJSONArray("rows").getJSONObject(i).getLong("identifiedAt"));
        // The input rows are left unchanged; the stamped times appear only in the returned rows.
        assertFalse(rows.getJSONObject(0).has("identifiedAt"));
    }

    @Test public void journalWindowStartsAtTheFirstIncompleteOrder() throws Exception {
        // History is complete through 1,500,000 ms. Order 7 was created at 1,100,000 with
        // executedQty 2, but only one fill of qty 1 is known.
        JSONObject history = new JSONObject().put("historyThrough", 1_500_000L);
        JSONArray orders = new JSONArray().put(new JSONObject().put("symbol", "ETH-USDT").put("exchangeOrderId", "7").put("executedQty", "2").put("createdAt", 1_100_000L));
        Map<String, JSONObject> fills = new HashMap<>();
        fills.put("7:a", new JSONObject().put("symbol", "ETH-USDT").put("orderId", "7").put("qty", "1"));
        // With the last flag true, the start stays at the lower bound 1,000,000. With it false,
        // the incomplete order pulls the start back to its createdAt of 1,100,000.
        assertEquals(1_000_000L, JournalWindow.start(1_000_000L, 2_000_000L, history, orders, fills, true));
        assertEquals(1_100_000L, JournalWindow.start(1_000_000L, 2_000_000L, history, orders, fills, false));
        fills.put("7:b", new JSONObject().put("symbol", "ETH-USDT").put("orderId", "7").put("qty", "1"));
        // A second fill of qty 1 brings order 7 to its executed 2, and the expected start becomes
        // 1,200,000.
        assertEquals(1_200_000L, JournalWindow.start(1_000_000L, 2_000_000L, history, orders, fills, false));
    }

    private static JSONObject chart(long now, String price, String pink) throws Exception {
        // The last completed hourly candle opens one hour before the current hour starts. At 10 h
        // 10 min this gives 9 h, stamped in seconds.
        long completed = now / HOUR * HOUR - HOUR;
        return new JSONObject().put("lineMethod", "EMA24_WEEKEND_SUBSTITUTE").put("interval", "1h").put("receivedAt", now).put("price", new JSONObject().put("price", price))
            .put("indicators", new JSONObject().put("goya", new JSONArray().put(new JSONObject().put("time", completed / 1000).put("pink", pink))));
    }

    @Test public void trendEligibilityNeedsAFreshPriceNearTheLineOnItsSide() throws Exception {
        long now = 10 * HOUR + 600_000L;
        // Price 100.5 against pink 100 is valid for LL and not for SS, and 100.6 is refused.
        // Reading 15,001 ms after receivedAt counts as stale.
        assertTrue(TrendEligibility.evaluate(chart(now, "100.5", "100"), "LL", now).getBoolean("valid"));
        assertFalse(TrendEligibility.evaluate(chart(now, "100.5", "100"), "SS", now).getBoolean("valid"));
        assertFalse(TrendEligibility.evaluate(chart(now, "100.6", "100"), "LL", now).getBoolean("valid"));
        assertEquals("PRICE_STALE", error(() -> TrendEligibility.evaluate(chart(now, "100.5", "100"), "LL", now + 15_001L)));
    }

    @Test public void shibaFormulaNeedsFourClosedHoursAndTwoPercentRoe() throws Exception {
        long now = 10 * HOUR + 60_000L;
        JSONArray candles = new JSONArray();
        // Four closes at hours 6 to 9: the oldest is 100 and the later three are 103.
        for (int i = 4; i >= 1; i--) candles.put(new JSONObject().put("time", 10 * HOUR - i * HOUR).put("close", i == 4 ? "100" : "103"));
        // With prices 100 and 99 the formula gives a valid LONG. Replacing 99 with 99.5 makes it
        // invalid.
        JSONObject evidence = ShibaSearch.formula(candles, new BigDecimal("100"), new BigDecimal("99"), now);
        assertTrue(evidence.getBoolean("valid"));
        assertEquals("LONG", evidence.getString("direction"));
        assertFalse(ShibaSearch.formula(candles, new BigDecimal("100"), new BigDecimal("99.5"), now).getBoolean("valid"));
        // Removing the second candle leaves an hourly gap, which is refused as stale or gapped.
        candles.remove(1);
        assertEquals("STALE_OR_GAPPED_HOURLY_CANDLES", error(() -> ShibaSearch.formula(candles, BigDecimal.TEN, BigDecimal.ONE, now)));
    }

    @Test public void tradeHttpSignsSortedParamsAndGuardsItsPaths() throws Exception {
        // Params are sorted by key and joined unencoded, so the space in x y stays as is.
        assertEquals("a=1&b=x y&c=2", TradeHttp.canonical(new JSONObject().put("c", 2).put("a", "1").put("b", "x y")));
        // The signature is a 64-character lowercase hex digest of the text under the given key.
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", TradeHttp.signature("The quick brown fox jumps over the lazy dog", "key".toCharArray()));
        // Code 0 unwraps data, and a nonzero code becomes an error named after that code. The
        // permission and restriction paths return their body unwrapped, with apiKey stripped,
        // while a balance without usable data is refused.
        assertEquals(5, TradeHttp.decodeResponse("/any", new JSONObject("{\"code\":0,\"data\":5}")));
        assertEquals("BINGX_100413", error(() -> TradeHttp.decodeResponse("/any", new JSONObject("{\"code\":100413}"))));
        assertEquals(2, ((JSONObject) TradeHttp.decodeResponse(PermissionChecks.PERM, new JSONObject("{\"permissions\":[2]}"))).getJSONArray("permissions").getInt(0));
        assertFalse(((JSONObject) TradeHttp.decodeResponse(PermissionChecks.RESTRICT, new JSONObject("{\"enableReading\":\"true\",\"apiKey\":\"k\"}"))).has("apiKey"));
        assertEquals("RESPONSE_INVALID", error(() -> TradeHttp.decodeResponse(PermissionChecks.BALANCE, new JSONObject("{\"data\":[]}"))));
        // With live orders off, an order write gives LIVE_LOCKED, while the withdrawal path and
        // DELETE are refused as ENDPOINT_DENIED.
        TradeHttp locked = new TradeHttp("key-00001", "secret-0001", false);
        assertEquals("LIVE_LOCKED", error(() -> locked.call("POST", "/openApi/swap/v2/trade/order", new JSONObject().put("symbol", "BTC-USDT"))));
        assertEquals("ENDPOINT_DENIED", error(() -> locked.call("GET", "/openApi/wallets/v1/capital/withdraw/apply", new JSONObject())));
        assertEquals("ENDPOINT_DENIED", error(() -> locked.call("DELETE", "/openApi/swap/v2/trade/order", new JSONObject())));
    }

    /**
     * Builds an OPEN order from the TradeScreenTest template, then overrides it with any field and
     * value pairs given, such as margin 90.
     */
    private static JSONObject open(String requestId, Object... fields) throws Exception {
        JSONObject input = TradeScreenTest.order(requestId, "OPEN", TradeScreenTest.OPEN);
        for (int i = 0; i < fields.length; i += 2) input.put((String) fields[i], fields[i + 1]);
        return input;
    }

    @Test public void manualTradeGuardsEveryStepOfAnOrder() throws Exception {
        DemoTradeGateway gateway = new DemoTradeGateway();
        MemoryTradeStore store = new MemoryTradeStore();
        ManualTrade trade = new ManualTrade(gateway, store, gateway.actualUid, true, true);
        // Preparing twice with one request id returns the identical preview, while reusing that id
        // with a changed margin is an idempotency conflict.
        JSONObject first = trade.prepare(open("rule-open-000000000001"));
        assertEquals(first.toString(), trade.prepare(open("rule-open-000000000001")).toString());
        assertEquals("IDEMPOTENCY_CONFLICT", error(() -> trade.prepare(open("rule-open-000000000001", "margin", "90"))));
        assertEquals("BELOW_EXCHANGE_MINIMUM", error(() -> trade.prepare(open("rule-open-000000000002", "margin", "0.0001"))));
        assertEquals("TP_SL_DIRECTION_INVALID", error(() -> trade.prepare(open("rule-open-000000000003", "slMode", "CONFIRMED_PRICE", "slPrice", "2300"))));
        // Backdating createdAt by 61 s expires the preview before it can be submitted.
        store.put(first.getString("id"), first.put("createdAt", System.currentTimeMillis() - 61_000));
        assertEquals("PREVIEW_EXPIRED", error(() -> trade.submit(first.getString("id"))));
        JSONObject second = trade.prepare(open("rule-open-000000000004"));
        // The demo gateway drops the order response, so submit reports UNKNOWN. New orders are
        // then blocked until reconcile resolves that order to FILLED.
        gateway.loseResponse = true;
        assertEquals("UNKNOWN", trade.submit(second.getString("id")).getString("state"));
        assertEquals("UNRESOLVED_ORDER_EXISTS", error(() -> trade.prepare(open("rule-open-000000000005"))));
        assertEquals("FILLED", trade.reconcile(second.getString("id")).getString("state"));
        // Only one order write reached the gateway in the whole test, so the expired and blocked
        // orders were never sent and reconcile did not resend.
        assertEquals(1, gateway.orderWrites);
    }

    @Test public void journalListsAFilledProtectionCloseOnce() throws Exception {
        DemoTradeGateway demo = new DemoTradeGateway();
        JSONObject protectionFill = new JSONObject().put("orderId", "555").put("tradeId", "t555").put("symbol", "ETH-USDT").put("side", "SELL").put("price", "2300").put("qty", "0.454").put("realizedPnl", "45.4").put("fee", "-0.5").put("time", System.currentTimeMillis());
        // Appends a fill for order 555 to every allFillOrders answer from the demo. All other
        // calls pass straight through.
        TradeGateway gateway = (method, path, params) -> path.endsWith("/trade/allFillOrders") ? ((JSONArray) demo.call(method, path, params)).put(protectionFill) : demo.call(method, path, params);
        MemoryTradeStore store = new MemoryTradeStore();
        ManualTrade trade = new ManualTrade(gateway, store, demo.actualUid, true, true);
        String id = trade.submit(trade.prepare(open("rule-open-000000000006")).getString("id")).getString("id");
        // Linking order 555 as the order's TP protection makes its fill a protection close in the
        // journal.
        store.put(id, store.get(id).put("protectionOrders", new JSONArray().put(new JSONObject().put("orderId", "555").put("kind", "TP"))));
        // journal runs twice so the count shows the close is listed once, not once per call.
        trade.journal();
        JSONArray orders = trade.journal().getJSONArray("orders");
        int closes = 0;
        for (int i = 0; i < orders.length(); i++) if ("protection-555".equals(orders.getJSONObject(i).getString("id"))) closes++;
        assertEquals(1, closes);
    }

    @Test public void sealedCredentialsOpenOnlyInTheirOwnScope() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Credentials sealed under scope-a load back in scope-a. Copying the iv and sealed values
        // into scope-b's preferences fails to load, and an unused scope loads null.
        new DeviceCredentials(app, "scope-a").save("key-00001", "secret-0001", "7");
        assertEquals("7", new DeviceCredentials(app, "scope-a").load().getString("uid"));
        Map<String, ?> sealed = app.getSharedPreferences("device-api-v1scope-a", Context.MODE_PRIVATE).getAll();
        app.getSharedPreferences("device-api-v1scope-b", Context.MODE_PRIVATE).edit().putString("iv", (String) sealed.get("iv")).putString("sealed", (String) sealed.get("sealed")).commit();
        assertThrows(Exception.class, () -> new DeviceCredentials(app, "scope-b").load());
        assertNull(new DeviceCredentials(app, "scope-c").load());
    }

    @Test public void deviceTradeStorePutReplacesARecord() throws Exception {
        DeviceTradeStore store = new DeviceTradeStore(RuntimeEnvironment.getApplication(), "rules.sqlite");
        store.put("dt-1", new JSONObject().put("state", "PREPARED"));
        store.put("dt-1", new JSONObject().put("state", "FILLED"));
        // Putting the same id twice leaves one record holding the later state, and an unknown id
        // reads null.
        assertEquals(1, store.all().length());
        assertEquals("FILLED", store.get("dt-1").getString("state"));
        assertNull(store.get("dt-2"));
    }

    @Test public void signalDetailsKeepOnlyWellFormedSignals() throws Exception {
        // A padded LONG is trimmed and kept. A negative hour count and a non-numeric time are
        // dropped, a numeric string becomes a duration of 3.0 hours, and no smart entry is
        // produced.
        JSONObject details = MobileData.signalDetails(new JSONObject("{\"final_signal\":\" LONG \",\"final_hours\":-1,\"llss_signal\":\"ll\",\"ls_signal\":\"L\",\"ls_time_diff\":\"3\",\"gd_signal\":\"GOLDEN\",\"gd_time_diff\":\"x\"}"));
        assertEquals("LONG", details.getJSONObject("premium").getString("signal"));
        assertFalse(details.getJSONObject("premium").has("durationHours"));
        assertFalse(details.has("smart"));
        assertEquals(3.0, details.getJSONObject("smartPro").getDouble("durationHours"), 0);
        assertFalse(details.getJSONObject("cross").has("durationHours"));
    }
}
