/*
 * Robolectric tests of the trade screen's account flows, driven through Screen.request against the
 * stub exchange and host. They cover verifying an API key and reading its permission checks,
 * restoring and disconnecting a saved session, the account overview and held-position tracking, a
 * live open and close with its journal, market data requests, and rise signals gated by open
 * positions. Helpers build key payloads and place a protected BTC long on the trading account's
 * stub book. The last tests call ShibaSearch paging, the approval relay and MobileData's hourly
 * middle line directly.
 */
package kr.melnofen.trade.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import kr.ixletia.app.dev.MelnofenMessagingService;
import kr.ixletia.app.dev.PushSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Exchange;
import stubs.Host;
import stubs.SignIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Application app;

    @Before public void host() throws Exception {
        Host.up();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the verify body from a stub account: only api_key and api_secret are sent, and the
     * test expects the uid to come back in the answer.
     */
    private static JSONObject key(Exchange.Account account) throws Exception {
        return new JSONObject().put("api_key", account.key).put("api_secret", account.secret);
    }

    /** A long BTC position held on the trading account. */
    private static void holdBitcoin() throws Exception {
        // Places the order straight on the stub book, bypassing Screen, with a fixed
        // clientOrderId. Stop-loss 70000 and take-profit 80000 are passed as JSON strings.
        Host.exchange().book(Exchange.TRADING).call("POST", "/openApi/swap/v2/trade/order", new JSONObject().put("symbol", "BTC-USDT").put("clientOrderId", "dt-held00000000000001").put("side", "BUY").put("positionSide", "LONG").put("quantity", "0.01").put("stopLoss", "{\"stopPrice\":70000}").put("takeProfit", "{\"stopPrice\":80000}"));
    }

    @Test public void verifyConnectsAnAccountWithItsPermissions() throws Exception {
        // A full-permission key is expected to verify its identity, sync the clock, enable orders
        // and save the credentials on the device, while withdrawals show as denied.
        JSONObject trading = new Screen().request("verify", key(Exchange.TRADING));
        assertTrue(trading.getBoolean("identity_verified"));
        assertEquals(Exchange.TRADING.uid, trading.getString("uid"));
        assertEquals("ALLOWED", trading.getJSONObject("checks").getJSONObject("futures_trading").getString("state"));
        assertEquals("DENIED", trading.getJSONObject("checks").getJSONObject("withdrawals").getString("state"));
        assertTrue(trading.getBoolean("clock_synced"));
        assertTrue(trading.getBoolean("orders_enabled"));
        assertTrue(trading.getBoolean("device_saved"));
        JSONObject readOnly = new Screen().request("verify", key(Exchange.READ_ONLY));
        assertEquals(Exchange.READ_ONLY.uid, readOnly.getString("uid"));
        assertFalse(readOnly.getBoolean("orders_enabled"));
        // A too-short key fails the format check, while a wrong secret surfaces the exchange's
        // error code 100001 in the error field.
        assertEquals("KEY_FORMAT_INVALID", new Screen().request("verify", "{\"api_key\":\"short\",\"api_secret\":\"x\"}").getString("error"));
        assertEquals("BINGX_100001", new Screen().request("verify", key(Exchange.TRADING).put("api_secret", "another-secret")).getString("error"));
    }

    @Test public void sessionRestoresTheSavedAccountUntilDisconnect() throws Exception {
        new Screen().request("verify", key(Exchange.TRADING));
        // A fresh Screen holds no identity of its own, so this session answer has to come from the
        // credentials that the earlier verify saved on the device.
        Screen restored = new Screen();
        JSONObject session = restored.request("session", "{}");
        assertEquals(Exchange.TRADING.uid, session.getJSONObject("identity").getString("uid"));
        assertTrue(session.getBoolean("orders_enabled"));
        assertTrue(restored.request("disconnect", "{}").getBoolean("disconnected"));
        // After disconnect, a new Screen finds no saved account and reports a null identity.
        assertTrue(new Screen().request("session", "{}").isNull("identity"));
    }

    @Test public void overviewShowsBalanceAndTracksHeldPositions() throws Exception {
        holdBitcoin();
        Screen screen = new Screen();
        // Before verify, the overview refuses with IDENTITY_REQUIRED even though a position
        // already exists on the stub book.
        assertEquals("IDENTITY_REQUIRED", screen.request("accountOverview", "{}").getString("error"));
        screen.request("verify", key(Exchange.TRADING));
        JSONObject overview = screen.request("accountOverview", "{}");
        assertEquals("1000", overview.getJSONObject("balance").getString("equity"));
        assertEquals("BTC-USDT", overview.getJSONArray("positions").getJSONObject(0).getString("symbol"));
        // Reading the overview records held symbols in the trade-alarm preferences for
        // Screen.SCOPE, keyed without the hyphen as BTCUSDT.
        assertTrue(new JSONObject(app.getSharedPreferences("trade-alarm-positions-" + Screen.SCOPE, Context.MODE_PRIVATE).getString("held", "{}")).has("BTCUSDT"));
    }

    @Test public void liveTradeGoesThroughTheExchange() throws Exception {
        Screen screen = new Screen();
        assertEquals("IDENTITY_REQUIRED", screen.request("tradeSnapshot", "{\"demo\":false,\"symbol\":\"ETH-USDT\"}").getString("error"));
        screen.request("verify", key(Exchange.TRADING));
        // Live orders go prepare, submit, reconcile: prepare returns a preview id, submit sends
        // that id, and reconcile reports whether the protection was verified.
        JSONObject prepared = screen.request("tradePrepare", new JSONObject().put("demo", false).put("input", TradeScreenTest.order("live-open-00000000001", "OPEN", TradeScreenTest.OPEN)));
        assertFalse(prepared.getBoolean("demo"));
        JSONObject id = new JSONObject().put("demo", false).put("orderId", prepared.getString("id"));
        assertEquals("FILLED", screen.request("tradeSubmit", id).getString("state"));
        assertTrue(screen.request("tradeReconcile", id).getBoolean("protectionVerified"));
        // Reads the stub book directly to get the exchange's positionId, which the CLOSE order
        // needs together with closeMode ALL.
        String position = Host.exchange().book(Exchange.TRADING).call("GET", "/openApi/swap/v2/user/positions", new JSONObject()).toString();
        String positionId = new JSONArray(position).getJSONObject(0).getString("positionId");
        JSONObject close = screen.request("tradePrepare", new JSONObject().put("demo", false).put("input", TradeScreenTest.order("live-close-0000000001", "CLOSE", "positionId", positionId, "closeMode", "ALL")));
        assertEquals("FILLED", screen.request("tradeSubmit", new JSONObject().put("demo", false).put("orderId", close.getString("id"))).getString("state"));
        JSONObject journal = screen.request("tradeJournal", "{\"demo\":false}");
        assertEquals(2, journal.getJSONArray("fills").length());
        // The journal is expected to hold exactly the two fills, open and close, with realized PnL
        // totalled as the string 0.908.
        assertEquals("0.908", journal.getString("realizedPnl"));
        // An empty positions list on the book confirms the close left no position open.
        assertEquals(0, new JSONArray(Host.exchange().book(Exchange.TRADING).call("GET", "/openApi/swap/v2/user/positions", new JSONObject()).toString()).length());
    }

    @Test public void marketDataComesFromTheSources() throws Exception {
        Screen screen = new Screen();
        assertEquals("LL", screen.request("symbolSignals", "{}").getJSONObject("symbols").getJSONObject("ETHUSDT").getJSONObject("smart").getString("signal"));
        // Two calls 5 ms apart must return the same identifiedAt, showing the first-seen time is
        // kept rather than restamped on each request.
        long identified = screen.request("goyaSignals", "{}").getJSONArray("rows").getJSONObject(0).getLong("identifiedAt");
        Thread.sleep(5);
        assertEquals(identified, screen.request("goyaSignals", "{}").getJSONArray("rows").getJSONObject(0).getLong("identifiedAt"));
        screen.request("verify", key(Exchange.TRADING));
        JSONObject indicators = screen.request("goyaIndicators", "{\"symbol\":\"BTC-USDT\"}");
        assertTrue(indicators.getJSONObject("middle").getJSONArray("middle_line").length() > 0);
        assertTrue(indicators.getJSONArray("signalEvents").length() > 0);
        assertEquals("VERIFIED", screen.request("tradeSnapshot", "{\"demo\":false,\"symbol\":\"BTC-USDT\"}").getString("middleLineStatus"));
        assertEquals("EMA24_WEEKEND_SUBSTITUTE", screen.request("tradeChart", "{\"symbol\":\"ETH-USDT\",\"interval\":\"1h\"}").getString("lineMethod"));
        assertEquals(60, screen.request("marketChart", "{\"symbol\":\"BTC-USDT\",\"interval\":\"1h\"}").getJSONArray("candles").length());
        assertTrue(screen.request("trendCandidates", "{}").getJSONArray("candidates").length() > 0);
        assertTrue(screen.request("marketContext", "{}").has("title"));
        // Symbols must take the hyphenated form, so BTCUSDT is refused with SYMBOL_INVALID.
        assertEquals("SYMBOL_INVALID", screen.request("goyaIndicators", "{\"symbol\":\"BTCUSDT\"}").getString("error"));
    }

    @Test public void riseSignalIsGatedByOpenPositions() throws Exception {
        // The principal registered here hashes to the same scope passed to Screen.intent, so the
        // verified credentials and the alarm gate read one scope.
        PushSupport.registered(app, "token", SignIn.MEMBER);
        String scope = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(SignIn.MEMBER.getBytes(StandardCharsets.UTF_8)));
        new Screen(Screen.intent("BTC-USDT", scope)).request("verify", key(Exchange.TRADING));
        holdBitcoin();
        MelnofenMessagingService service = Robolectric.buildService(MelnofenMessagingService.class).create().get();
        String now = Long.toString(System.currentTimeMillis() / 1000);
        // Both signals carry the current time in seconds as event_at. Only the ETHUSDT one, on a
        // symbol with no open position, is expected to be shown.
        service.onMessageReceived(kr.ixletia.app.dev.PushTest.signal("4001", "BTCUSDT", "trade_strategy", "rise", "event_at", now));
        service.onMessageReceived(kr.ixletia.app.dev.PushTest.signal("4002", "ETHUSDT", "trade_strategy", "rise", "event_at", now));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue(shadowOf(manager).getNotification("melnofen-event-4002", 0) != null);
    }

    @Test public void strategyScanPagesThroughCandidates() throws Exception {
        JSONArray candidates = MobileData.signals().getJSONArray("rows");
        // A batch of 4 from offset 0: nextOffset moves on to 4 and finished stays false; the next
        // batch from 4 finishes the scan.
        JSONObject page = ShibaSearch.batch(candidates, 0, 4, null);
        assertEquals("ETHUSDT", page.getJSONArray("rows").getJSONObject(0).getString("symbol"));
        assertEquals("LONG", page.getJSONArray("rows").getJSONObject(0).getString("strategyDirection"));
        assertEquals(4, page.getInt("nextOffset"));
        assertFalse(page.getBoolean("finished"));
        assertEquals(0, page.getJSONArray("errors").length());
        assertTrue(ShibaSearch.batch(candidates, 4, 4, null).getBoolean("finished"));
        // A batch size of 5 is refused with SCAN_INPUT_INVALID.
        assertEquals("SCAN_INPUT_INVALID", assertThrows(Exception.class, () -> ShibaSearch.batch(candidates, 0, 5, null)).getMessage());
    }

    @Test public void approvalAcceptsOnlyTheExpectedReadOnlyKey() throws Exception {
        ApprovalClient relay = new ApprovalClient("https://api.service.example");
        // verify accepts only the read-only key with its own uid. The trading key fails the uid
        // match, and a wrong secret fails the lookup itself.
        assertEquals(Exchange.READ_ONLY.uid, relay.verify(Exchange.READ_ONLY.key, Exchange.READ_ONLY.secret, Exchange.READ_ONLY.uid).getString("uid"));
        assertEquals("APPROVAL_UID_MISMATCH", assertThrows(Exception.class, () -> relay.verify(Exchange.TRADING.key, Exchange.TRADING.secret, Exchange.TRADING.uid)).getMessage());
        assertEquals("APPROVAL_LOOKUP_FAILED", assertThrows(Exception.class, () -> relay.verify(Exchange.READ_ONLY.key, "wrong-secret", Exchange.READ_ONLY.uid)).getMessage());
    }

    @Test public void middleForSearchIsTheLatestHour() throws Exception {
        // Start of the current hour in epoch seconds: milliseconds divided by 3,600,000, then
        // times 3600. For example, 7,250,000 ms gives 2 hours, which is 7200 s.
        long hour = System.currentTimeMillis() / 3_600_000L * 3600L;
        JSONObject middle = MobileData.middleForSearch("ETH-USDT");
        assertTrue(middle.getLong("time") >= hour);
        assertTrue(middle.getDouble("value") > 0);
        assertEquals("SYMBOL_INVALID", assertThrows(Exception.class, () -> MobileData.middleForSearch("ETHUSDT")).getMessage());
    }
}
