/*
 * Hosts a full-screen WebView that loads a bundled trading page from a virtual https origin and
 * gives that page a JavaScript bridge for all native work. onCreate checks the intent extras
 * (scope, symbol and the two direction colours) and finishes early if the symbol or either colour
 * is malformed. After that, only allow-listed assets are served, through asset(). Bridge.request
 * sends each call to one of five single-thread executors chosen by its path, builds a JSON result
 * or an error code, and posts it back to window.nativeResult on the UI thread. connect builds the
 * account state (accountGateway, identity, accountTrade, orderReady), clearAccount resets it, and
 * trade() and requireOrderPermission read it.
 */
package kr.melnofen.trade.preview;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import kr.ixletia.app.dev.EntryContext;
import kr.ixletia.app.dev.PushSupport;
import kr.ixletia.app.dev.TradePositionAlarm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * asset() compares the request host with a literal string, so changing this origin also means
     * changing that check.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private WebView web;
    /**
     * scope stays empty when the session extra is missing or invalid. An empty scope makes connect
     * and restoreSaved refuse, and makes storageScope report guest. palette holds the "long" and
     * "short" colours.
     */
    private String scope = ""; private String initialSymbol; private JSONObject palette;
    /**
     * accountGateway is volatile because connect writes it on the account lane, while
     * goyaIndicators reads it on the general lane. orderReady is true only after connect has
     * opened order storage and the permission preflight has passed.
     */
    private volatile TradeHttp accountGateway; private ManualTrade accountTrade; private ManualTrade demoTrade; private boolean orderReady;
    /**
     * Each lane has one thread, so requests on the same lane run in arrival order and requests on
     * different lanes can overlap; a slow strategy call does not hold up account calls.
     */
    private final ExecutorService accountExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService featureExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService candidateExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService settingsExecutor = Executors.newSingleThreadExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Creates a new credentials object on every call, bound to whatever scope holds at that
     * moment.
     */
    private DeviceCredentials credentials() { return new DeviceCredentials(this, scope); }
    /**
     * lastVerify lets a verify request through only if at least 2000 ms have passed since the
     * previous one.
     */
    private JSONObject identity = null; private long lastVerify = 0;

    /**
     * orderReady and identity are reset before the gateway is cleared and dropped, so nothing
     * reads a half-connected account as ready.
     */
    private void clearAccount() { orderReady = false; identity = null; accountTrade = null; if (accountGateway != null) { accountGateway.clear(); accountGateway = null; } }

    /**
     * "demo" defaults to true, so a payload without the flag always uses the demo engine.
     */
    private ManualTrade trade(JSONObject payload) throws Exception {
        if (payload.optBoolean("demo", true)) {
            // The demo engine is created once and then reused; it uses an in-memory store, so its
            // orders last only as long as this activity.
            if (demoTrade == null) demoTrade = new ManualTrade(new DemoTradeGateway(), new MemoryTradeStore(), "900000000011", true, true);
            return demoTrade;
        }
        // The error code separates two cases: the account was verified but its order database
        // failed to open, or no account was verified at all.
        if (accountTrade == null) throw new Exception(identity != null ? "ORDER_DB_OPEN_FAILED" : "IDENTITY_REQUIRED");
        return accountTrade;
    }
    /**
     * Makes restoreSaved try the stored credentials at most once. connect and disconnect also set
     * this flag, so a later session call never reconnects after a fresh verify or an explicit
     * disconnect.
     */
    private boolean savedRestoreAttempted = false;

    @Override public void onCreate(Bundle state) {
        // The scope must be exactly 43 characters from [A-Za-z0-9_-]. Anything else falls back to
        // guest mode instead of closing the screen.
        super.onCreate(state); scope = getIntent().getStringExtra("scope"); if (scope == null || !scope.matches("[A-Za-z0-9_-]{43}")) scope = "";
        initialSymbol = getIntent().getStringExtra("symbol");
        // The symbol must be 1 to 20 uppercase letters or digits followed by -USDT, for example
        // BTC-USDT. Otherwise the activity finishes, because the bridge and initialContext depend
        // on it.
        if (initialSymbol == null || !initialSymbol.matches("[A-Z0-9]{1,20}-USDT")) { finish(); return; }
        palette = new JSONObject();
        // Both longColor and shortColor must be #RRGGBB hex. If either is missing or malformed the
        // screen closes, and a JSONException from put is handled the same way.
        try { for (String direction : new String[]{"long", "short"}) { String color = getIntent().getStringExtra(direction + "Color"); if (color == null || !color.matches("#[0-9A-Fa-f]{6}")) { finish(); return; } palette.put(direction, color); } } catch (JSONException error) { finish(); return; }
        // Clearing FLAG_SECURE allows screenshots and screen capture of this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); getWindow().getDecorView().setSystemUiVisibility(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(true);
        getWindow().setStatusBarColor(Color.rgb(13,22,38)); getWindow().setNavigationBarColor(Color.rgb(13,22,38));
        web = new WebView(this); web.setBackgroundColor(Color.rgb(13,22,38));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(13,22,38)); getWindow().getDecorView().setBackgroundColor(Color.rgb(13,22,38));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Pads the root by the system bar insets so the WebView stays clear of the bars. Consuming
        // the insets stops them being applied a second time further down.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets.consumeSystemWindowInsets(); });
        setContentView(root); root.requestApplyInsets();
        // JavaScript and DOM storage are enabled for the page, while file access, content access
        // and mixed content are turned off.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Every resource request goes through asset(), and any exception there, such as a listed
        // file missing from the assets, becomes a 403. shouldOverrideUrlLoading always returns
        // true, so the page can never navigate away.
        web.setWebViewClient(new WebViewClient(){ @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { try { return asset(request); } catch (Exception error) { return blocked(); } } @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ return true; } });
        // The page calls native code under the name TradeNative; onDestroy removes this interface
        // again.
        web.addJavascriptInterface(new Bridge(), "TradeNative");
        web.loadUrl(ORIGIN + "/assets/index.html");
    }

    // Serves only the allow-listed bundled trade assets; everything else gets a 403.
    private WebResourceResponse asset(WebResourceRequest request) throws Exception {
        // getPath excludes the query string, so a "?x" suffix neither helps nor hurts the match.
        Uri url = request.getUrl(); String path = url.getPath();
        // Only a GET over https to the asset host passes, with a path that fully matches one
        // listed file. For example, /assets/main.js is served, while /assets/main.js.map or
        // /assets/x/../main.js get a 403.
        if (!"GET".equals(request.getMethod()) || !"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost()) || path == null || !path.matches("/assets/(index\\.html|main\\.js|trade-entry\\.js|strategy-access\\.js|trade-model\\.js|journal-model\\.js|style\\.css|manual\\.js|live-chart\\.js|mobile-model\\.js|mobile-chart\\.js|mobile\\.css|chart-view\\.js|order-draft\\.js|integrated\\.css|tester\\.css)")) return blocked();
        String name = path.substring("/assets/".length());
        // The MIME type comes from the extension. Anything not .html or .js is treated as CSS,
        // which fits because the pattern only admits those three extensions.
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "text/javascript" : "text/css";
        // A public path /assets/name maps to the bundled file trade/name.
        WebResourceResponse response = new WebResourceResponse(type, StandardCharsets.UTF_8.name(), getAssets().open("trade/" + name));
        Map<String,String> headers = new HashMap<>();
        // connect-src 'none' stops the page from making network requests itself, so all data has
        // to come through the TradeNative bridge; scripts and styles may load only from this
        // origin.
        headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self'; connect-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
        headers.put("Cache-Control", "no-store");
        response.setResponseHeaders(headers); return response;
    }
    /**
     * Returns status 403 with an empty body.
     */
    private WebResourceResponse blocked() { return new WebResourceResponse("text/plain", StandardCharsets.UTF_8.name(), 403, "Forbidden", null, new ByteArrayInputStream(new byte[0])); }

    /**
     * Reads the whole asset in 8 KB chunks, decodes it as UTF-8 and parses one JSON object; text
     * that is not an object throws JSONException.
     */
    private JSONObject readAsset(String name) throws Exception { try (InputStream input = getAssets().open("trade/" + name); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] bytes = new byte[8192]; for (int count; (count = input.read(bytes)) != -1; ) output.write(bytes, 0, count); return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); } }
    private Object signedGet(String path, String key, String secret) throws Exception {
        // Only these four read-only account paths are accepted; any other path fails before a
        // request is built.
        if (!path.equals("/openApi/account/v1/uid") && !path.equals("/openApi/v1/account/apiPermissions") && !path.equals("/openApi/v1/account/apiRestrictions") && !path.equals("/openApi/swap/v3/user/balance")) throw new Exception("ENDPOINT_DENIED");
        // The key and the secret must each be 8 to 512 non-whitespace characters.
        if (!key.matches("\\S{8,512}") || !secret.matches("\\S{8,512}")) throw new Exception("KEY_FORMAT_INVALID");
        // The query string is signed with HMAC-SHA256 and the hex signature appended.
        String query = "recvWindow=5000&timestamp=" + System.currentTimeMillis(); Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Each MAC byte is masked with 255 so that negative bytes still print as two hex digits;
        // for example, byte -1 gives "ff". The 32-byte HMAC-SHA256 becomes 64 hex characters.
        StringBuilder signature = new StringBuilder(); for (byte value : mac.doFinal(query.getBytes(StandardCharsets.UTF_8))) signature.append(String.format(Locale.ROOT, "%02x", value & 255));
        // The API key goes in a request header inside HttpsHelper, not in the URL.
        return new HttpsHelper("https://open-api.bingx.com" + path + "?" + query + "&signature=" + signature, key).data();
    }
    private JSONObject verify(JSONObject account) throws Exception { return connect(account, true); }
    /**
     * step records the current stage, so a failure without its own code is reported as that stage
     * plus _FAILED.
     */
    private JSONObject connect(JSONObject account, boolean saveDevice) throws Exception {
        if (scope.isEmpty()) throw new Exception("SIGNAL_APP_SESSION_REQUIRED");
        // Clearing first means a failed connect never leaves the previous account's gateway or
        // order engine in place.
        clearAccount(); String step = "KEY_INPUT"; String key = account.optString("api_key", ""); String secret = account.optString("api_secret", "");
        try {
            if (!key.matches("\\S{8,512}") || !secret.matches("\\S{8,512}")) throw new Exception("KEY_FORMAT_INVALID");
            TradeHttp gateway = new TradeHttp(key, secret); accountGateway = gateway;
            // A failed clock sync does not stop the connection; it is only reported as
            // clock_synced.
            boolean timeSynced = gateway.synchronizeClock(); step = "UID_QUERY";
            Object data = gateway.call("GET", "/openApi/account/v1/uid", new JSONObject());
            String uid = data instanceof JSONObject ? ((JSONObject) data).optString("uid", "") : "";
            // The uid must be 1 to 30 digits; an empty or non-numeric answer counts as invalid.
            if (!uid.matches("[0-9]{1,30}")) throw new Exception("UID_RESPONSE_INVALID");
            // When the account carries a uid, as stored credentials do, the key must belong to
            // that same uid.
            if (account.has("uid") && !uid.equals(account.getString("uid"))) throw new Exception("UID_MISMATCH");
            step = "PERMISSION_CHECK"; JSONObject result = checkPermissions(gateway).put("identity_verified", true).put("connection_state", "CONNECTED").put("uid", uid).put("verified_at", System.currentTimeMillis() / 1000).put("storage", "DEVICE_ENCRYPTED").put("clock_synced", timeSynced);
            identity = result;
            boolean ordersAvailable = false;
            // The order database is one file per scope. If it fails to open, the account stays
            // connected but order storage is marked as not ready.
            try { accountTrade = new ManualTrade(gateway, new DeviceTradeStore(this, "trade-" + scope + ".sqlite"), uid, true, false); result.put("order_storage_ready", true); } catch (Exception error) { accountTrade = null; result.put("order_storage_ready", false).put("order_storage_error", "ORDER_DB_OPEN_FAILED"); }
            // Orders are enabled only when both the order store and the permission preflight are
            // ready.
            if (accountTrade != null && result.optBoolean("preflight_permissions_ready")) ordersAvailable = true;
            orderReady = ordersAvailable; result.put("orders_enabled", ordersAvailable); savedRestoreAttempted = true;
            // When saveDevice is false, the credentials were loaded from the device, so
            // device_saved is reported as true without saving again.
            boolean saved = !saveDevice;
            if (saveDevice) {
                try { credentials().save(key, secret, uid); saved = true; } catch (Exception error) { result.put("storage_error", "DEVICE_SAVE_FAILED"); }
            }
            result.put("device_saved", saved); return result;
        } catch (Exception error) {
            // A message already shaped like an error code is passed on unchanged. Anything else,
            // such as a JSON parse error during UID_QUERY, becomes UID_QUERY_FAILED.
            clearAccount(); String message = error.getMessage(); throw new Exception(message != null && message.matches("[A-Z0-9_]{1,60}") ? message : step + "_FAILED");
        } finally { account.remove("api_key"); account.remove("api_secret"); }
    }
    /**
     * Each of the three endpoints is queried on its own: a failing call records an error code in
     * its entry and the loop goes on. PermissionChecks.evaluate then turns the array into the
     * result object.
     */
    private JSONObject checkPermissions(TradeHttp gateway) throws Exception {
        JSONArray checks = new JSONArray();
        for (String path : new String[]{"/openApi/v1/account/apiPermissions", "/openApi/v1/account/apiRestrictions", "/openApi/swap/v3/user/balance"}) {
            JSONObject check = new JSONObject().put("path", path);
            try { check.put("data", gateway.call("GET", path, new JSONObject())); }
            catch (Exception e) { String code = e.getMessage(); check.put("error", code != null && code.matches("[A-Z0-9_]{1,60}") ? code : "CONNECTION_FAILED"); }
            checks.put(check);
        }
        JSONObject result = PermissionChecks.evaluate(checks);
        // The account counts as readable only when the futures_account check reports the state
        // VERIFIED.
        result.put("account_read_verified", "VERIFIED".equals(result.getJSONObject("checks").getJSONObject("futures_account").getString("state")));
        return result;
    }
    /**
     * Demo payloads skip this check. For a live order, the permissions are queried again before
     * each prepare or submit, so a permission revoked since connecting is caught.
     */
    private void requireOrderPermission(JSONObject payload) throws Exception {
        if (payload.optBoolean("demo", true)) return;
        if (!orderReady || accountGateway == null) throw new Exception("ORDER_PERMISSION_UNVERIFIED");
        JSONObject result = checkPermissions(accountGateway);
        if (!result.optBoolean("preflight_permissions_ready")) {
            // On failure, both orderReady and the identity's orders_enabled are switched off, so
            // later session replies report orders as disabled.
            orderReady = false;
            identity.put("orders_enabled", false);
            throw new Exception("ORDER_PERMISSION_UNVERIFIED");
        }
    }
    private void restoreSaved() throws Exception {
        // Does nothing for a guest, when an account is already connected, or when a restore has
        // already been tried.
        if (scope.isEmpty() || identity != null || savedRestoreAttempted) return;
        savedRestoreAttempted = true; JSONObject saved;
        // Load errors are reported as DEVICE_RESTORE_FAILED; a null result means nothing was
        // saved, and the session simply stays disconnected.
        try { saved = credentials().load(); } catch (Exception error) { throw new Exception("DEVICE_RESTORE_FAILED"); }
        if (saved == null) return;
        // Connects without saving again; connect's own error codes reach the session request.
        try { connect(saved, false); } finally { saved.remove("api_key"); saved.remove("api_secret"); }
    }
    private JSONObject observeCandidates(JSONObject payload) throws Exception {
        // The candidate clock state lives in shared preferences as a JSON string and starts as {}
        // when nothing is stored.
        JSONObject state = new JSONObject(getSharedPreferences("candidate-clock-v1", MODE_PRIVATE).getString("state", "{}"));
        JSONObject result = CandidateClock.observe(payload.getJSONArray("rows"), state, System.currentTimeMillis());
        // commit writes synchronously and returns false on failure, which becomes
        // CANDIDATE_SAVE_FAILED; the state is then removed from the reply sent to the page.
        if (!getSharedPreferences("candidate-clock-v1", MODE_PRIVATE).edit().putString("state", result.getJSONObject("state").toString()).commit()) throw new Exception("CANDIDATE_SAVE_FAILED");
        result.remove("state"); return result;
    }
    private JSONObject marketChart(JSONObject payload) throws Exception {
        String symbol = payload.getString("symbol"), interval = payload.getString("interval");
        // Only a valid -USDT symbol and one of the intervals 15m, 30m or 1h are accepted.
        if (!symbol.matches("[A-Z0-9]{1,20}-USDT") || !Arrays.asList("15m", "30m", "1h").contains(interval)) throw new Exception("CHART_INPUT_INVALID");
        // Public market data needs no account, so a gateway with empty credentials is used for
        // these two queries.
        TradeHttp gateway = new TradeHttp("", "");
        Object price = gateway.call("GET", "/openApi/swap/v2/quote/price", new JSONObject().put("symbol", symbol));
        // Asks for the latest 120 candles of the chosen interval.
        Object candles = gateway.call("GET", "/openApi/swap/v3/quote/klines", new JSONObject().put("symbol", symbol).put("interval", interval).put("limit", 120));
        return new JSONObject().put("symbol", symbol).put("interval", interval).put("price", price).put("candles", candles).put("receivedAt", System.currentTimeMillis());
    }

    /**
     * shutdownNow interrupts running account, feature and candidate tasks, while the settings lane
     * is only shut down, so work already queued there can still finish. The bridge is removed
     * before the WebView is destroyed.
     */
    @Override protected void onDestroy() { clearAccount(); executor.shutdownNow(); accountExecutor.shutdownNow(); candidateExecutor.shutdownNow(); featureExecutor.shutdownNow(); settingsExecutor.shutdown(); if (web != null) { web.removeJavascriptInterface("TradeNative"); web.destroy(); } super.onDestroy(); }

    public final class Bridge {
        /**
         * Passes the entryContext extra and the symbol without its hyphen, for example BTC-USDT
         * becomes BTCUSDT.
         */
        @JavascriptInterface public String initialContext() { return EntryContext.clean(getIntent().getStringExtra("entryContext"), initialSymbol.replace("-", "")).toString(); }
        /**
         * Any value other than "account", including none, opens the trade view.
         */
        @JavascriptInterface public String initialView() { return "account".equals(getIntent().getStringExtra("entryView")) ? "account" : "trade"; }
        @JavascriptInterface public String initialSymbol() { return initialSymbol; }
        @JavascriptInterface public String directionPalette() { return palette.toString(); }
        /**
         * A guest session reports the fixed scope "guest" instead of an empty string.
         */
        @JavascriptInterface public String storageScope() { return scope.isEmpty() ? "guest" : scope; }
        @JavascriptInterface public void closeTrade() { runOnUiThread(()->finish()); }
        /**
         * Only a date shaped like yyyy-mm-dd is accepted. The WebView is printed as a colour
         * landscape A4 job named with a fixed label plus the date, and if no print service exists
         * a toast is shown instead.
         */
        @JavascriptInterface public void printJournal(String date) { if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return; runOnUiThread(()->{ if (isFinishing() || web == null) return; PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE); if (manager == null){ Toast.makeText(MainActivity.this, "PDF 저장 기능을 사용할 수 없습니다.", Toast.LENGTH_LONG).show(); return; } String name = "MELNOFEN-TRADE-" + date; PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build(); manager.print(name, web.createPrintDocumentAdapter(name), attributes); }); }
        /**
         * Returns an empty string if the package info cannot be read.
         */
        @JavascriptInterface public String appVersion() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception error) { return ""; } }
        @JavascriptInterface public void request(String id, String path, String body) {
            // An invalid id or an oversized body is dropped silently, so the page never gets a
            // result for it. Bodies may be up to 16384 characters for strategyFeature and up to
            // 4096 for everything else.
            if (id == null || !id.matches("[A-Za-z0-9.]{1,100}") || body == null || body.length() > (path.equals("strategyFeature") ? 16384 : 4096)) return;
            // strategyFeature and alarmPreview use the feature lane, chartSettings paths the
            // settings lane, trendCandidates the candidate lane, and the session, verify and trade
            // paths the account lane, so account state changes in order. Everything else runs on
            // the general lane.
            ExecutorService lane = path.equals("strategyFeature") || path.equals("alarmPreview") ? featureExecutor : path.startsWith("chartSettings") ? settingsExecutor : path.equals("trendCandidates") ? candidateExecutor : Arrays.asList("session","verify","disconnect","accountOverview","tradeSnapshot","tradePrepare","tradeSubmit","tradeReconcile","tradeCancel","tradeJournal").contains(path) ? accountExecutor : executor;
            lane.execute(() -> {
                JSONObject result;
                try {
                    switch (path) {
                        case "alarmPreview":
                            result = PushSupport.previewTone(MainActivity.this, new JSONObject(body).getInt("sound"));
                            break;
                        case "strategyFeature": {
                            JSONObject request = new JSONObject(body);
                            // The scope and the requested method, path and body are forwarded; a
                            // missing body is sent as "{}".
                            JSONObject strategyResponse = kr.ixletia.app.dev.MainActivity.tradeFeature(scope, request.optString("method", "GET"), request.getString("path"), request.optJSONObject("body") != null ? request.getJSONObject("body").toString() : "{}");
                            result = strategyResponse.getJSONObject("data");
                            // A status other than 200 is replaced by STRATEGY_REQUEST_FAILED,
                            // carrying the remote error text when there is one.
                            if (strategyResponse.getInt("status") != 200) result = new JSONObject().put("error", "STRATEGY_REQUEST_FAILED").put("message_ko", result.optString("error", "전략 조회 실패"));
                            break;
                        }
                        case "symbolSignals":
                            result = MobileData.symbolSignals();
                            break;
                        case "goyaSignals":
                            // The signal rows pass through the persisted candidate clock before
                            // they are returned.
                            result = observeCandidates(MobileData.signals());
                            break;
                        case "goyaIndicators":
                            result = MobileData.indicators(new JSONObject(body).getString("symbol"));
                            // Copies the volatile field once, so a disconnect on the account lane
                            // cannot swap the gateway halfway through this block.
                            TradeHttp gateway = accountGateway;
                            if (gateway != null && result.optJSONObject("middle") != null) {
                                JSONArray line = result.getJSONObject("middle").optJSONArray("middle_line");
                                long now = System.currentTimeMillis();
                                if (line != null) {
                                    // Latest 1h middle-line bar that has already closed.
                                    JSONObject latestLine = null;
                                    // Bar times are in seconds. A bar counts as closed once its
                                    // start plus one hour is no later than now; for example, a bar
                                    // starting at 10:00 closes at 11:00. The newest closed bar
                                    // wins.
                                    for (int i = 0; i < line.length(); i += 1) { JSONObject point = line.getJSONObject(i); long barTime = (long) (point.getDouble("time") * 1000); if (barTime + 3600000L <= now && (latestLine == null || barTime > (long) (latestLine.getDouble("time") * 1000))) latestLine = point; }
                                    // Gives the gateway the closed 1h middle-line value, with its
                                    // bar time in milliseconds and the time it was observed.
                                    if (latestLine != null) gateway.setMiddleLine(new JSONObject().put("symbol", result.getString("symbol")).put("value", latestLine.get("value")).put("barTime", (long) (latestLine.getDouble("time") * 1000)).put("observedAt", now).put("timeframeSeconds", 3600).put("source", "SMART_CHANNEL_MIDDLE_LINE_1H"));
                                }
                            }
                            break;
                        case "accountOverview":
                            // Requires a verified account.
                            if (accountGateway == null || identity == null) throw new Exception("IDENTITY_REQUIRED");
                            result = MobileData.account(accountGateway, identity.getString("uid"));
                            // Position alarm tracking is best effort; a failure there does not
                            // affect the overview reply.
                            try { TradePositionAlarm.track(MainActivity.this, scope, result.getJSONArray("positions")); } catch (Exception ignored) {}
                            break;
                        case "tradeChart":
                            result = MobileData.tradeChart(new JSONObject(body));
                            break;
                        case "marketChart":
                            result = marketChart(new JSONObject(body));
                            break;
                        case "snapshot":
                            // The bundled snapshot is returned with its discoveries replaced by an
                            // empty array.
                            result = readAsset("source-snapshot.json"); result.put("discoveries", new JSONArray()); break;
                        case "session":
                            restoreSaved();
                            // After an attempted restore, this reports the identity, or JSON null,
                            // together with the current order readiness.
                            result = new JSONObject().put("identity", identity == null ? JSONObject.NULL : identity).put("orders_enabled", orderReady).put("storage", "DEVICE_ENCRYPTED");
                            break;
                        case "verify":
                            // A second verify within 2000 ms is refused with PLEASE_WAIT.
                            if (System.currentTimeMillis() - lastVerify < 2000) throw new Exception("PLEASE_WAIT");
                            // verify saves the credentials on the device. The key and secret are
                            // removed from the parsed form once it returns.
                            lastVerify = System.currentTimeMillis(); clearAccount(); JSONObject form = new JSONObject(body); result = verify(form); form.remove("api_key"); form.remove("api_secret"); identity = result; break;
                        case "disconnect":
                            // Deletes the saved credentials and marks the restore as done, so the
                            // next session call does not reconnect.
                            credentials().remove(); savedRestoreAttempted = true; clearAccount(); result = new JSONObject().put("disconnected", true); break;
                        // Chart settings are stored per scope, and a guest shares the key ending
                        // in an empty scope.
                        case "chartSettingsLoad": result = new JSONObject().put("settings", new JSONObject(getSharedPreferences("chart-visual-v1-" + scope, MODE_PRIVATE).getString("value", "{}"))); break;
                        // The settings are sanitized before they are saved, and the sanitized copy
                        // is sent back so the page shows exactly what was stored.
                        case "chartSettingsSave": JSONObject saved = VisualSettings.sanitize(new JSONObject(body).getJSONObject("settings")); if (!getSharedPreferences("chart-visual-v1-" + scope, MODE_PRIVATE).edit().putString("value", saved.toString()).commit()) throw new Exception("SETTINGS_SAVE_FAILED"); result = new JSONObject().put("saved", true).put("settings", saved); break;
                        case "trendCandidates": result = MobileData.trendCandidates(); break;
                        case "marketContext": result = MobileData.marketContext(); break;
                        case "tradeSnapshot": result = trade(new JSONObject(body)).snapshot(new JSONObject(body).getString("symbol")); break;
                        case "tradePrepare": {
                            JSONObject request = new JSONObject(body), order = request.getJSONObject("input"); requireOrderPermission(request);
                            // For a live order whose stop loss follows the middle line, the latest
                            // middle line is loaded into the gateway before the order is prepared.
                            if (!request.optBoolean("demo", true) && "AUTO_MIDDLE_LINE".equals(order.optString("slMode"))) {
                                if (accountGateway == null) throw new Exception("IDENTITY_REQUIRED");
                                accountGateway.setMiddleLine(MobileData.latestMiddleLine(order.getString("symbol")));
                            }
                            result = trade(request).prepare(order); break;
                        }
                        // Submitting runs the permission check again, even when the order was
                        // prepared moments before.
                        case "tradeSubmit": { JSONObject request = new JSONObject(body); requireOrderPermission(request); result = trade(request).submit(request.getString("orderId")); break; }
                        case "tradeCancel": result = trade(new JSONObject(body)).cancel(new JSONObject(body).getString("orderId")); break;
                        case "tradeReconcile": result = trade(new JSONObject(body)).reconcile(new JSONObject(body).getString("orderId")); break;
                        case "tradeJournal": result = trade(new JSONObject(body)).journal(new JSONObject(body).optBoolean("full")); break;
                        default: throw new Exception("ENDPOINT_DENIED");
                    }
                } catch (Exception error) {
                    result = new JSONObject();
                    try {
                        String code = error.getMessage();
                        // Messages that do not look like an error code, null messages included,
                        // are reported as CONNECTION_FAILED.
                        if (code == null || !code.matches("[A-Z0-9_]{1,60}")) code = "CONNECTION_FAILED";
                        // The localized text has the code appended in brackets, so the code still
                        // shows if the text is generic.
                        result.put("error", code).put("message_ko", PermissionChecks.errorKo(code) + " [" + code + "]");
                    } catch (Exception ignored) {}
                }
                // quote turns the id into a JavaScript string literal, while the result goes in as
                // a JSON object literal.
                String script = "window.nativeResult(" + JSONObject.quote(id) + "," + result.toString() + ");";
                // After a submit or reconcile, trade:changed is fired even when the reply is an
                // error, so listeners refresh either way.
                runOnUiThread(()->{ web.evaluateJavascript(script, null); if (path.equals("tradeSubmit") || path.equals("tradeReconcile")) web.evaluateJavascript("window.dispatchEvent(new Event('trade:changed'))", null); });
            });
        }
    }
    /**
     * Performs one GET against a prepared URL with the API key header and returns the data field
     * of the JSON envelope.
     */
    private static final class HttpsHelper {
        private final String url; private final String key;
        HttpsHelper(String url, String key){ this.url=url; this.key=key; }
        Object data() throws Exception {
            // Redirects are not followed, and both connecting and reading time out after 8
            // seconds.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection(); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("GET"); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestProperty("X-BX-APIKEY", key); connection.setRequestProperty("X-SOURCE-KEY", "BX-AI-SKILL");
            try {
                // Any status other than 200 fails as HTTP_ followed by the status, for example
                // HTTP_429.
                int status = connection.getResponseCode(); if (status != 200) throw new Exception("HTTP_" + status);
                // The body is capped at 262144 bytes. The envelope code must be an integer: 0
                // returns the data field, 1 to 999999999 becomes BINGX_ followed by the code, and
                // anything else is RESPONSE_INVALID.
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] bytes = new byte[4096]; int count; while ((count = input.read(bytes)) != -1) { if (output.size() + count > 262144) throw new Exception("RESPONSE_TOO_LARGE"); output.write(bytes, 0, count); } JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); Object code = json.opt("code"); if (!(code instanceof Integer) && !(code instanceof Long)) throw new Exception("RESPONSE_INVALID"); long value = ((Number) code).longValue(); if (value != 0) throw new Exception(value > 0 && value <= 999999999L ? "BINGX_" + value : "RESPONSE_INVALID"); return json.opt("data"); }
            } finally { connection.disconnect(); }
        }
    }
}
