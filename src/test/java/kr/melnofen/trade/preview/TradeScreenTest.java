package kr.melnofen.trade.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class TradeScreenTest {
    /**
     * Runs before each test, ahead of any Screen being built.
     */
    @Before public void host() throws Exception { Host.up(); }

    static JSONObject order(String requestId, String action, Object... fields) throws Exception {
        JSONObject input = new JSONObject().put("requestId", requestId).put("symbol", "ETH-USDT").put("action", action).put("direction", "LONG");
        // Reads the extra fields as name, value pairs; an odd count throws on fields[i + 1], and a
        // repeated name such as direction replaces the default.
        for (int i = 0; i < fields.length; i += 2) input.put((String) fields[i], fields[i + 1]);
        return input;
    }

    /**
     * Opening fields as strings: margin 100 at leverage 10, stop loss at 20 percent ROE, take
     * profit at 30 percent.
     */
    static final Object[] OPEN = {"margin", "100", "leverage", "10", "slMode", "ROE_PERCENT", "slValue", "20", "tpMode", "percent", "tpValue", "30"};

    @Test public void servesOnlyTheListedAssetsAndClosesOnBadExtras() throws Exception {
        Screen screen = new Screen();
        // Pages come from the fixed appassets.androidplatform.net host, not from a file URL.
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(screen.web).getLastLoadedUrl());
        WebViewClient client = shadowOf(screen.web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(screen.web, Host.webRequest("GET", "https://appassets.androidplatform.net/assets/index.html"));
        assertEquals("text/html", page.getMimeType());
        // The page may not open any network connection itself; data reaches it only through the
        // bridge.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("connect-src 'none'"));
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<script src=\"main.js\""));
        assertEquals("text/javascript", client.shouldInterceptRequest(screen.web, Host.webRequest("GET", "https://appassets.androidplatform.net/assets/main.js")).getMimeType());
        // One refused request for each rule: an asset not on the list, a method other than GET,
        // and a host other than the asset host. Each gets 403, not null.
        for (WebResourceRequest refused : new WebResourceRequest[]{Host.webRequest("GET", "https://appassets.androidplatform.net/assets/source-snapshot.json"), Host.webRequest("POST", "https://appassets.androidplatform.net/assets/index.html"), Host.webRequest("GET", "https://example.com/assets/index.html")})
            assertEquals(403, client.shouldInterceptRequest(screen.web, refused).getStatusCode());
        // A symbol without the dash is rejected at start-up and the activity finishes.
        assertTrue(new Screen(Screen.intent("BTCUSDT", Screen.SCOPE)).activity.isFinishing());
        // A colour that is not a hex value also finishes the activity.
        assertTrue(new Screen(Screen.intent("BTC-USDT", Screen.SCOPE).putExtra("shortColor", "red")).activity.isFinishing());
    }

    @Test public void pageContextComesFromTheIntent() throws Exception {
        // The entry context's symbol, BTCUSDT, differs from the symbol extra, and the asserted
        // context symbol is BTCUSDT.
        Screen screen = new Screen(Screen.intent("BTC-USDT", "short").putExtra("entryView", "account").putExtra("entryContext", "{\"symbol\":\"BTCUSDT\",\"strategy\":\"spike\",\"source\":\"notification\",\"eventId\":\"77\"}"));
        JSONObject context = new JSONObject(screen.bridge.initialContext());
        assertEquals("spike", context.getString("strategy"));
        assertEquals("77", context.getString("eventId"));
        assertEquals("BTCUSDT", context.getString("symbol"));
        assertEquals("account", screen.bridge.initialView());
        assertEquals("#DD3344", new JSONObject(screen.bridge.directionPalette()).getString("short"));
        // The scope extra "short" yields the guest storage scope.
        assertEquals("guest", screen.bridge.storageScope());
        assertEquals("0.29.0-029", screen.bridge.appVersion());
        // With no app session, verify answers with an error object instead of throwing.
        assertEquals("SIGNAL_APP_SESSION_REQUIRED", screen.request("verify", "{}").getString("error"));
        screen.bridge.closeTrade();
        // closeTrade's finish is only seen after the main looper has run its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.activity.isFinishing());
    }

    @Test public void journalIsPrintedOnlyForADate() {
        Screen screen = new Screen();
        Screen.Printer.jobs.clear();
        screen.bridge.printJournal("2026-12-01");
        // A non-ISO date starts no job, so exactly one job is recorded.
        screen.bridge.printJournal("12/01/2026");
        shadowOf(Looper.getMainLooper()).idle();
        // The job name is a fixed prefix followed by the date as given.
        assertEquals(Collections.singletonList("MELNOFEN-TRADE-2026-12-01"), Screen.Printer.jobs);
    }

    @Test public void demoTradeOpensFillsAndCloses() throws Exception {
        Screen screen = new Screen();
        assertTrue(screen.request("tradeSnapshot", "{\"symbol\":\"ETH-USDT\"}").getBoolean("demo"));
        JSONObject prepared = screen.request("tradePrepare", new JSONObject().put("input", order("demo-open-0000000001", "OPEN", OPEN)));
        assertEquals("PREPARED", prepared.getString("state"));
        // 100 margin at 10x is 1000 of notional; the expected quantity then depends on the price
        // the demo uses.
        assertEquals("0.454", prepared.getJSONObject("params").getString("quantity"));
        JSONObject id = new JSONObject().put("orderId", prepared.getString("id"));
        assertEquals("FILLED", screen.request("tradeSubmit", id).getString("state"));
        // Once an order has been submitted and filled, cancelling it is refused with an error.
        assertEquals("CANNOT_CANCEL_SENT_ORDER", screen.request("tradeCancel", id).getString("error"));
        assertTrue(screen.request("tradeReconcile", id).getBoolean("protectionVerified"));
        assertEquals(1, screen.request("tradeJournal", "{}").getJSONArray("fills").length());
        // The close order needs the id of the position the fill opened, read from a fresh
        // snapshot.
        String position = screen.request("tradeSnapshot", "{\"symbol\":\"ETH-USDT\"}").getJSONArray("positions").getJSONObject(0).getString("positionId");
        JSONObject close = screen.request("tradePrepare", new JSONObject().put("input", order("demo-close-000000001", "CLOSE", "positionId", position, "closeMode", "ALL")));
        assertEquals("FILLED", screen.request("tradeSubmit", new JSONObject().put("orderId", close.getString("id"))).getString("state"));
        JSONObject journal = screen.request("tradeJournal", "{}");
        assertEquals(2, journal.getJSONArray("fills").length());
        // 0.908 equals 0.454 × 2, the profit over the full quantity closed with ALL.
        assertEquals("0.908", journal.getString("realizedPnl"));
    }

    @Test public void chartSettingsAreSanitisedAndKeptPerScope() throws Exception {
        Screen screen = new Screen();
        JSONObject saved = screen.request("chartSettingsSave", "{\"settings\":{\"ma1\":{\"show\":true,\"color\":\"#ff0000\",\"width\":2}}}");
        // A missing lineStyle is filled in as solid when settings are saved.
        assertEquals("solid", saved.getJSONObject("settings").getJSONObject("ma1").getString("lineStyle"));
        assertEquals("#ff0000", screen.request("chartSettingsLoad", "{}").getJSONObject("settings").getJSONObject("ma1").getString("color"));
        // Keys not on the settings list, such as volume, are refused.
        assertEquals("SETTINGS_FIELD_INVALID", screen.request("chartSettingsSave", "{\"settings\":{\"volume\":{\"show\":true,\"color\":\"#ff0000\",\"width\":2}}}").getString("error"));
        // A screen with the empty scope sees none of the settings saved under SCOPE.
        assertEquals(0, new Screen(Screen.intent("BTC-USDT", "")).request("chartSettingsLoad", "{}").getJSONObject("settings").length());
    }

    @Test public void strategyDocumentsAreKeptPerScopeByTheBackend() throws Exception {
        Screen screen = new Screen();
        assertTrue(screen.request("strategyFeature", "{\"method\":\"POST\",\"path\":\"/shiba/settings\",\"body\":{\"droe\":2}}").getBoolean("saved"));
        assertEquals(2, screen.request("strategyFeature", "{\"path\":\"/shiba/settings\"}").getInt("droe"));
        // Under the empty scope the key differs, so the Backend answers 404 STRATEGY_NOT_FOUND.
        JSONObject missing = new Screen(Screen.intent("BTC-USDT", "")).request("strategyFeature", "{\"path\":\"/shiba/settings\"}");
        assertEquals("STRATEGY_REQUEST_FAILED", missing.getString("error"));
        // The Backend's error code comes through as message_ko, wrapped in the generic
        // STRATEGY_REQUEST_FAILED error.
        assertEquals("STRATEGY_NOT_FOUND", missing.getString("message_ko"));
    }

    @Test public void alarmPreviewPlaysOnlyTheSixTones() throws Exception {
        Screen screen = new Screen();
        assertTrue(screen.request("alarmPreview", "{\"sound\":2}").getBoolean("played"));
        // A tone number outside the allowed set gives an error object.
        assertTrue(screen.request("alarmPreview", "{\"sound\":9}").has("error"));
    }

    @Test public void snapshotReturnsTheSourceFile() throws Exception {
        JSONObject snapshot = new Screen().request("snapshot", "{}");
        // The snapshot lists four sources and no discoveries.
        assertEquals(4, snapshot.getJSONArray("sources").length());
        assertEquals(0, snapshot.getJSONArray("discoveries").length());
    }
}
